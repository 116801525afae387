/**
 * One clip of an animation, 50 ms a frame: frame i draws frame number[i] of atlas[i], offset by
 * (dx[i], dy[i]) from the point the clip is drawn at.
 */
final class Clip {
   int frames;
   Atlas atlas[];
   int number[];
   int dx[];
   int dy[];
}
