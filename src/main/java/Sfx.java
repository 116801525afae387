import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/** Short tones for the games' events: 2 game over, 4 fall or crash, 5 pickup. */
final class Sfx {
   static void play(int id) {
      try {
         switch(id) {
            case 2: Manager.playTone(55,600,80); break;
            case 4: Manager.playTone(48,200,80); break;
            case 5: Manager.playTone(84,100,80); break;
         }
      } catch(MediaException ex) {
         // A phone without sound stays silent.
      }
   }
}
