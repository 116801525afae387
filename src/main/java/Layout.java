/** Screen layout shared by the games. */
final class Layout {
   /** Screen y of the centre of the player's car in the race. */
   static final int boardHeight=112;
}
