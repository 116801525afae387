/*
 * A one-screen balance minigame: a figure slides along a track, and its position comes from a
 * constant-acceleration formula that is re-based whenever the player presses or releases a key.
 * Holding 4 or 6 pushes the figure left or right. Letting go makes it drift away again in the
 * direction it was already moving. Sliding off either end costs a life, while keeping the gauge
 * cursor near the centre earns 100 points per `stepTime`. The host calls `startLevel` once, then
 * feeds `update` and `render` every frame and forwards key events to `onKey` and `onKeyReleased`.
 * Integer `state` drives dialogs, countdown, play, falls, level end and game over.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class DanceScreen implements GameContext {
   
   private GameCanvas display=null;
   /**
    * Baseline y (104) shared by the crowd and figure animations.
    */
   private int groundY=78+26;
   /**
    * Pixels left free on each side of the 128-px screen, so the track is 128-2*28 = 72 px wide.
    */
   private int margin=28;
   private int panelY=30;
   private int panelPadding=3;
   /**
    * Idle acceleration, overwritten from `speedTable` in `startLevel`.
    */
   private int baseSpeed=20;
   private int moveSpeed=35;
   /**
    * Milliseconds after a key press before the lean clip replaces the idle clip; `longDelay` plays
    * the same role while drifting.
    */
   private int sideDelay=100;
   private int longDelay=900;
   /**
    * Milliseconds of continuous time on beat needed for each 100 points.
    */
   private int stepTime=5000;
   /**
    * The cursor counts as on beat while |barPos-64| < 13, i.e. screen x 52..76.
    */
   private int tolerance=13;
   private int startLives=3;
   private int resultDelay=3000;
   /**
    * Fixed-point factor: `x` is stored in pixels times 500000, so the full track is 72*500000 =
    * 36,000,000 units.
    */
   private int scale=5*100000;
   
   private int dirLeft=1;
   private int dirRight=2;
   private int dirCenter=0;
   
   /**
    * Each row holds level length in ms, idle acceleration and key acceleration; `startLevel` picks
    * a row by level index.
    */
   private int speedTable[][]={
                                    {60000,20,35},
                                    {60000,22,37},
                                    {60000,23,38},
                                    {90000,24,38},
                                    {120000,25,38},
                                    {180000,25,38}
   };
   /**
    * Motion state: x = x0 + speed0*t + acceleration*t²/2 with t in ms since `time0`. Every change
    * of direction copies the current x and speed into `x0` and `speed0`, so the path stays
    * continuous.
    */
   private long speed;
   private long acceleration;
   private int direction;
   private long time0;
   private long speed0;
   private long x0;
   private long x;
   
   private int score=0;
   /**
    * Screen x of the gauge cursor. `render` writes it and `updateState` reads it, so the beat test
    * uses the cursor from the last drawn frame.
    */
   private int barPos=0;
   private long tapTime=0;
   private boolean onBeat=false;
   private int lives=3;
   private long missTime=0;
   private Image backgroundImage=null;
   private long currentTime=0;
   private int pressedKey=0;
   /**
    * 1 intro dialog, 9 rules dialog, 2 countdown, 8 play, 3/4 fall off left/right, 6 level done, 7
    * game over, 10 finishing.
    */
   private int state=0;
   private long lastStateTime=0; // Time when last changed to state
                           // state; can be used as origin for animation
   private long lastEventTime=0; // start time of the current level
   private long levelLength=100000; // length of level in ms
   private boolean ready=false; // set once the pre-start animation has finished
   
   private static Atlas iface;
   
   // ------------------------------------------------
   // Updates the moryachok's position to match current internal speed and time
   private void updateState() {
      // From centre (18,000,000) with speed0 = 0 and acceleration 20, x grows by 10*t², so the
      // right edge at 36,000,000 is reached after about 1342 ms.
      long t=currentTime-time0;
      speed=speed0+acceleration*t;
      x=x0+speed0*t+acceleration*t*t/2;
      // Leaving the track clamps x and enters state 3 or 4; `setState` then takes a life.
      if(x<0) { setState(3); x=0; }
      if(x>(128-2*margin)*scale) { setState(4); x=(128-2*margin)*scale; }
      // Are we on a beat or not?
      boolean newOnBeat=false;
      if(Math.abs(barPos-64)<tolerance) newOnBeat=true;
      // `tapTime` marks the moment the cursor entered the zone, so only uninterrupted time on beat
      // counts toward points.
      if(onBeat && !newOnBeat) onBeat=false;
      else if(!onBeat && newOnBeat) { tapTime=currentTime; onBeat=true; }
      if(onBeat) {
         // Full beat; 100 points
         if(currentTime-tapTime>stepTime) {
            score+=100;
            tapTime=currentTime;
         }
      }
      // End of level
      if(currentTime-lastEventTime>levelLength) {
         setState(6);
      }
   }
   private void initMoves() {
      // Puts the figure at track centre at rest; the final acceleration is `baseSpeed`, so it
      // starts drifting right.
      x=(128-2*margin)*scale/2;
      x0=x;
      direction=dirCenter;
      time0=currentTime;
      speed0=0;
      acceleration=0;
      speed=0;
      acceleration=baseSpeed;
   }
   private static int getPlayHeight() {
      // Height given to dialogs: 149 minus twice the height of UI frame 33, minus 2.
      return (149-2*GameCanvas.uiFrames[33].height-2);
   }

   private void setState(int st) {
      state=st;
      // `lastStateTime` is the animation origin for dialog states in `render` and the start of the
      // fall delay in `update`.
      lastStateTime=currentTime;
      // A fall vibrates, plays a sound, restarts the fall and crowd clips, starts the heart blink
      // via `missTime` and takes a life.
      if(st==3 || st==4) {
         SummerHot.vibrate(150);
         Sfx.play(4);
         AnimationManager.startAnimation("1","moryachok.anm2",currentTime);
         AnimationManager.startAnimation("2","moryachok.anm2",currentTime);
         AnimationManager.startAnimation("4","tolpa.anm2",currentTime);
         AnimationManager.startAnimation("3","tolpa.anm2",currentTime);
         missTime=currentTime;
         lives--;
      }
      if(st==2) {
         // Clip "10" of pre.anm2 is the countdown; `render` sets `ready` when it stops playing.
         AnimationManager.startAnimation("10","pre.anm2",currentTime);
         ready=false;
         tapTime=currentTime;
         onBeat=false;
         GameCanvas.hideDialog();
      }
      // Resets position, level clock, lives and score, so both the first start and a retry from
      // state 7 begin fresh.
      if(st==1) {
         GameCanvas.setSoftKeys(2,0);
         GameCanvas.showDialog(0,getPlayHeight(), 
            AnimationManager.getText(29),
            AnimationManager.getText(GameCanvas.introTextId())
         , currentTime,true,true,0,0);
         x=(128-2*margin)*scale/2;
         x0=x;
         direction=dirCenter;
         time0=currentTime;
         speed0=0;
         acceleration=0;
         speed=0;
         acceleration=baseSpeed;
         lastEventTime=currentTime;
         lives=startLives;
         score=0;
      }
      if(st==9) {
         GameCanvas.hideDialog();
         GameCanvas.setSoftKeys(2,0);
         GameCanvas.showDialog(0, getPlayHeight(), 
            AnimationManager.getText(26),
            AnimationManager.getText(GameCanvas.rulesTextId())
         ,currentTime,false,true,0,0);
      }
      if(st==6) {
         GameCanvas.setSoftKeys(2,0);
         // A bonus of 100 for finishing the level is added before the score is shown.
         score+=100;
         GameCanvas.showDialog(0,
            getPlayHeight(), "",
            display.formatScore(score),
         currentTime,false,true,0,0);
      }
      if(st==7) {
         GameCanvas.setSoftKeys(3,4);
         GameCanvas.showDialog(0,0,"",
            AnimationManager.getText(35),
            currentTime,false,true,3,4);
         Sfx.play(2);
      }
      if(st==10) {
         // `update` then waits for `GameCanvas.scoreReady` before submitting and releasing.
         GameCanvas.finishGame();
      }
   }
   public DanceScreen(GameCanvas scr) { display=scr; }
   
   // ------------------------------------------------

   final void startLevel(long time,int idx) {
      // Index 100 uses the last row; any other index must be 0..5 or the table lookup throws.
      if(idx==100) {
         baseSpeed=speedTable[5][1];
         moveSpeed=speedTable[5][2];
         levelLength=speedTable[5][0];
      } else {
         baseSpeed=speedTable[idx][1];
         moveSpeed=speedTable[idx][2];
         levelLength=speedTable[idx][0];
      }
      // Any image that fails to load aborts the level with IllegalStateException after printing a
      // message.
      try {
         AnimationManager.openResource("dance_gfx.obj");
         display.setProgress(10);
         backgroundImage = AnimationManager.loadImage("back_dance.png");
         AnimationManager.addImage("dance_gfx.obj","dance.png",Image.createImage("/dance.png"));
         display.setProgress(30);
         AnimationManager.addImage("dance_gfx.obj","moryachok.png",Image.createImage("/moryachok.png"));
         display.setProgress(50);
         AnimationManager.addImage("dance_gfx.obj","interface.png",Image.createImage("/interface.png"));
         display.setProgress(70);
      } catch(IOException ex) {
         System.out.println("Cannot load images");
         throw new IllegalStateException();
      }
      // `render` needs this atlas for the gauge, hearts and overlays.
      iface=AnimationManager.getAtlas("dance_gfx.obj","interface.png");
      AnimationManager.loadAnimation("moryachok.anm2");
      display.setProgress(75);
      AnimationManager.loadAnimation("tolpa.anm2");
      display.setProgress(80);
      AnimationManager.startAnimation("1","tolpa.anm2",time);
      AnimationManager.startAnimation("2","tolpa.anm2",time);
      AnimationManager.startAnimation("5","moryachok.anm2",time);
      AnimationManager.startAnimation("3","moryachok.anm2",time);
      AnimationManager.startAnimation("4","moryachok.anm2",time);
      AnimationManager.startAnimation("3","moryachok.anm2",time);
      AnimationManager.startAnimation("4","moryachok.anm2",time);
      AnimationManager.startAnimation("1","moryachok.anm2",time);
      AnimationManager.startAnimation("2","moryachok.anm2",time);
      currentTime=GameCanvas.clock;
      x=(128-2*margin)*scale/2;
      x0=x;
      direction=dirCenter;
      time0=time;
      speed0=0;
      acceleration=0;
      speed=0;
      acceleration=baseSpeed;
      lastEventTime=time;
      lives=startLives;
      // The pause after a fall lasts exactly the length of figure clip "1".
      resultDelay=AnimationManager.getClip("moryachok.anm2","1",false).frames*AnimationManager.FRAME_TIME;
      // `setState(1)` sets `lastEventTime` to `currentTime`, so the next line restores the
      // passed-in `time`.
      setState(1);
      lastEventTime=time;
      lives=startLives;
      display.setProgress(100);
   }

   // Returns true once the finished level has submitted its score
   // and released its resources
   final boolean update(long currentTime) {
      boolean destroy=false;
      this.currentTime=currentTime;
      // Motion and scoring advance only during play.
      if(state==8) {
         updateState();
      }
      // After the fall clip has played, the figure is re-centred for a new countdown; with no
      // lives left it goes straight on to game over.
      if((state==3 || state==4) 
         && currentTime-lastStateTime>resultDelay) {
         initMoves();
         setState(2);
         if(lives<=0) {
            Sfx.play(2);
            setState(7);
         }
      }
      // `ready` comes from `render`, so play begins on the frame after the countdown clip ends.
      if(state==2 && ready) {
         ready=false;
         initMoves();
         setState(8);
      }
      // Returns true only here, once the score has gone in and resources have been freed.
      if(state==10 && GameCanvas.scoreReady) {
         GameCanvas.submitScore(score);
         destroy=true;
         GameCanvas.hideDialog();
      }
      if(destroy) release();
      return destroy;
   }
   
   final void release() {
      // Undoes what `startLevel` loaded.
      AnimationManager.closeResource("dance_gfx.obj");
      AnimationManager.unloadAnimation("moryachok.anm2");
      AnimationManager.unloadAnimation("tolpa.anm2");
      AnimationManager.clearAll();
      iface=null;
      backgroundImage=null;
      AnimationManager.collectGarbage();
   }

   final boolean render(Graphics g) {
      long time=currentTime;
      // Dialog states animate from the time the state was entered rather than from the running
      // clock.
      if(state==1 || state==6 || state==2
         || state==9 || state==10 || state==7) {
         // If we need to animate message box's message, we can use this as origin
         time=lastStateTime;
      }
      g.setClip(0,0,128,149);
      g.drawImage(backgroundImage,0,0,0);
      
      // crowd
      if(state==4) {
         AnimationManager.drawAnimation(g,"4","tolpa.anm2",128,groundY,time,-1,true);
      } else {
         AnimationManager.drawAnimation(g,"2","tolpa.anm2",128,groundY,time,-1,true);
      }
      if(state==3) {
         AnimationManager.drawAnimation(g,"3","tolpa.anm2",0,groundY,time,-1,true);
      } else {
         AnimationManager.drawAnimation(g,"1","tolpa.anm2",0,groundY,time,-1,true);
      }
      // moryachok
      long ms=currentTime-time0;
      // Idle clip "5"; during play the figure leans with the held key after `sideDelay`, or leans
      // with the sign of the drift after `longDelay`.
      String anm="5";
      if(state==8) {
         if(direction==dirLeft && ms>sideDelay) anm="3";
         if(direction==dirRight && ms>sideDelay) anm="4";
         if(direction==dirCenter && ms>longDelay && acceleration>0) anm="4";
         if(direction==dirCenter && ms>longDelay && acceleration<0) anm="3";

      }
      if(state==3) {
         anm="1";
      }
      if(state==4) {
         anm="2";
      }
      // Pixel x is margin + x/scale, so track centre draws at 28+36 = 64.
      AnimationManager.drawAnimation(g,anm,"moryachok.anm2",(int)(margin+x/scale),groundY,time,-1,true);
      AnimationManager.drawFrame(g,iface,2,(128-iface.frames[2].width)/2,panelY);
      AnimationManager.drawFrame(g,iface,1,(128-iface.frames[1].width)/2,
         panelY+(iface.frames[2].height-iface.frames[1].height)/2);

      AnimationManager.drawFrame(g,iface,5,(128-iface.frames[5].width)/2,
         panelY+(iface.frames[2].height-iface.frames[5].height)/2);

      // Moving cursor
      int panelWidth=(iface.frames[1].width-panelPadding*2);
      int trackWidth=128-2*margin;
      // With a panel frame 70 wide: 18,000,000*64/72 = 16,000,000, divided by scale gives 32, plus
      // 29+3 gives 64, so the centre of the track maps to the beat zone.
      barPos=(int)(x*panelWidth/trackWidth);
      barPos/=scale;
      barPos+=(128-iface.frames[1].width)/2+panelPadding;
      // Overlay frames 4 and 3 show progress toward the next 100 points at one third and two
      // thirds of `stepTime`.
      if(onBeat && currentTime-tapTime>stepTime/3)
         AnimationManager.drawFrame(g,iface,4,(128-iface.frames[4].width)/2,
            panelY+(iface.frames[2].height-iface.frames[4].height)/2);
      if(onBeat && currentTime-tapTime>stepTime*2/3)
         AnimationManager.drawFrame(g,iface,3,(128-iface.frames[3].width)/2,
            panelY+(iface.frames[2].height-iface.frames[3].height)/2);
      AnimationManager.drawFrame(g,iface,6,barPos-iface.frames[6].width/2,
         panelY+(iface.frames[2].height-iface.frames[6].height)/2);
      if(state==2)
         ready=!AnimationManager.drawAnimation(g,"10","pre.anm2",64,74,
            currentTime,-1,false);
      int shiftX=iface.frames[7].width/2;
      int shiftY=iface.frames[7].height/2;
      int i;
      // One heart per remaining life, each spaced 4/3 of a heart width apart.
      for(i=0;i!=lives;i++) {
         AnimationManager.drawFrame(g,iface,7,shiftX,shiftY);
         shiftX+=iface.frames[7].width*4/3;
      }
      boolean showHeart=true;
      // For 2 s after a miss, an extra heart in the next slot blinks 300 ms on and about 300 ms
      // off.
      if(currentTime-missTime<2000) {
         int t=(int)(currentTime%600);
         if(t>300) showHeart=false;
         if(showHeart)
            AnimationManager.drawFrame(g,iface,7,shiftX,shiftY);
      }

      // Digits are drawn right to left from the screen edge. Digit 0 uses UI frame 10 and 1..9 use
      // their own frame, each centred on frame 9's height, so 305 draws 5, then frame 10, then 3.
      int n=score;
      int k=GameCanvas.uiFrames[9].width/2;
      int p=GameCanvas.screenWidth-k;
      int q=k;
      
      if(n==0) {
         AnimationManager.drawFrame(g,GameCanvas.uiAtlas,
            10,p-GameCanvas.uiFrames[10].width,q);
      }
      while(n!=0) {
         int d=n%10;
         if(d==0) d=10;
         q=k+((GameCanvas.uiFrames[9].height-
            GameCanvas.uiFrames[d].height)>>1);
         AnimationManager.drawFrame(g,GameCanvas.uiAtlas,
            d,p-GameCanvas.uiFrames[d].width,q);
         n/=10;
         p-=k+GameCanvas.uiFrames[d].width;
      }
      boolean highlightMenu=false;
      // The timer is highlighted while the level clock is running.
      if(state==8 || state==3 || state==4)
         highlightMenu=true;
      GameCanvas.drawTimer(g,lastEventTime,levelLength,highlightMenu);
      switch(state) {
         case 1:
         case 6:
         case 7:
         case 9:
            // The dialog is drawn only while a help panel exists and no menu is open.
            if(GameCanvas.helpPanel!=null && display.menu==null) {
               GameCanvas.drawDialog(g,64,74,currentTime);
            }
            break;
         default:
            break;
      }
      return false;
   }
   
   final void onKey(int key) {
      // Remembered so `onKeyReleased` acts only after a press seen here.
      pressedKey=key;
      if(state==2) {
         // Any key skips the countdown.
         ready=false;
         initMoves();
         setState(8);
      } else if(state==8) {
         // 52 and 54 are MIDP's KEY_NUM4 and KEY_NUM6. The current speed is kept and only the
         // acceleration flips, so reversing is gradual.
         if(52==key) {
            direction=dirLeft;
            time0=currentTime;
            speed0=speed;
            acceleration=-moveSpeed;
            x0=x;
         }
         if(54==key) {
            direction=dirRight;
            time0=currentTime;
            speed0=speed;
            acceleration=moveSpeed;
            x0=x;
         }
         if(21==key) { // open menu
            display.menu=new Menu(display);
            display.menu.open((byte)7);
         }
      }
      if(state==1) {
         // Dialog states ignore keys until the dialog is ready. Each transition returns so the
         // same key is not handled again by the next state's block.
         if(!GameCanvas.dialogReady) return;
         if(53==key || key==21) { 
            setState(9); return; 
         }
         if(50==key && GameCanvas.dialogReady) {
            GameCanvas.scroll(-1); return;   
         }
         if(56==key && GameCanvas.dialogReady) {
            GameCanvas.scroll(1); return;
         }
      }
      if(state==9) {
         if(!GameCanvas.dialogReady) return;
         if(53==key || key==21) { 
            setState(2); 
            // Restarting the level clock here keeps reading time out of the level length.
            lastEventTime=currentTime;
            return; 
         }
         if(50==key && GameCanvas.dialogReady) {
            GameCanvas.scroll(-1); return;   
         }
         if(56==key && GameCanvas.dialogReady) {
            GameCanvas.scroll(1); return;
         }
      }
      if(state==6) {
         if(!GameCanvas.dialogReady) return;
         if(53==key) { 
            setState(10); return; 
         }
         if(50==key && GameCanvas.dialogReady) {
            GameCanvas.scroll(-1); return;   
         }
         if(56==key && GameCanvas.dialogReady) {
            GameCanvas.scroll(1); return;
         }
      }
      if(state==7) {
         if(!GameCanvas.dialogReady) return;
         if(key==50 || key==56) {
            GameCanvas.retrySelected=!GameCanvas.retrySelected;
         }
         if(53==key) {
            // Keys 2 and 8 flip retrySelected; with it set, key 5 restarts the level at state 1,
            // otherwise it leaves through state 10.
            if(GameCanvas.retrySelected) setState(1);
            else setState(10);
         }
      }
   }
   
   final void onKeyReleased() {
      if(state==8 && pressedKey!=0) {
          direction=dirCenter;
         time0=currentTime;
         speed0=speed;
         // On release, the drift keeps the direction of the current speed; a speed of exactly 0
         // drifts left.
         if(speed0>0) acceleration=baseSpeed;
         else acceleration=-baseSpeed;
         x0=x;
      }
      pressedKey=0;
   }
   
}
