import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game: the loop with its clock, the order of play (DanceScreen level 0, RaceGame level
 * 0, DanceScreen level 1, ...), keys, the message box, the bottom bar and the score handover.
 */
final class GameCanvas extends Canvas implements Runnable {

   static final int screenWidth=128;
   static final int screenHeight=149;
   private static final int dialogWidth=120;
   private static final int openTime=250; // ms the message box takes to open
   private static final String uiGroup="ui.obj";

   /** The game clock in ms; it stands still while the menu is open. */
   static long clock=0;
   static Atlas uiAtlas;
   static Rect uiFrames[];

   // The message box
   /** The open box's text lines, null while no box is open. */
   static Vector helpPanel=null;
   static boolean dialogReady=false;
   static int dialogHeight;
   static int dialogTextTop;
   static int dialogTextBottom;
   /** The game-over box's choice: retry (true) or leave. */
   static boolean retrySelected=true;
   private static String dialogTitle;
   private static long dialogOpened;
   private static boolean dialogOpening;
   private static boolean dialogShowText;
   private static int dialogChoices[];
   private static int firstLine;
   private static int softLeft;
   private static int softRight;

   // The running minigame and the score
   static boolean scoreReady=false;
   private static int totalScore=0;
   private static int introText;
   private static int rulesText;

   Menu menu=null;
   private GameContext game=null;
   private int played=0; // minigames started so far
   private int progress=0;
   private boolean running=false;
   private Thread loop=null;

   GameCanvas() {
      setFullScreenMode(true);
      AnimationManager.openResource(uiGroup);
      AnimationManager.addImage(uiGroup,"ui.png",AnimationManager.loadImage("/ui.png"));
      uiAtlas=AnimationManager.getAtlas(uiGroup,"ui.png");
      uiFrames=uiAtlas.frames;
      AnimationManager.loadAnimation("pre.anm2");
   }

   // ------------------------------------------------
   // The loop

   /** Starts the loop, unless the one paused last is still running and so goes on. */
   void start() {
      running=true;
      if(loop==null || !loop.isAlive()) {
         loop=new Thread(this);
         loop.start();
      }
   }

   void stop() {
      running=false;
   }

   public void run() {
      long last=System.currentTimeMillis();
      while(running) {
         long now=System.currentTimeMillis();
         step(now-last);
         last=now;
         repaint();
         serviceRepaints();
         try {
            Thread.sleep(30);
         } catch(InterruptedException ex) {
         }
      }
   }

   /**
    * One frame: loads the next minigame when none runs, else advances the clock by elapsed ms
    * and updates the minigame, unless the menu is open.
    */
   void step(long elapsed) {
      if(game==null) {
         startNext();
         return;
      }
      synchronized(this) {
         if(menu!=null) return;
         clock+=elapsed;
         boolean done;
         if(game instanceof DanceScreen) done=((DanceScreen)game).update(clock);
         else done=((RaceGame)game).update(clock);
         if(done) game=null;
      }
   }

   /** Loads the next minigame; until it is loaded, paint shows the progress bar. */
   private void startNext() {
      scoreReady=false;
      progress=0;
      int level=played/2;
      GameContext next;
      if(played%2==0) {
         introText=9;
         rulesText=10;
         DanceScreen dance=new DanceScreen(this);
         dance.startLevel(clock,level>5 ? 100 : level);
         next=dance;
      } else {
         introText=11;
         rulesText=12;
         next=new RaceGame(this);
         RaceGame.loadGame(clock,level>4 ? 100 : level);
      }
      played++;
      game=next;
   }

   void setProgress(int p) {
      progress=p;
      repaint();
      serviceRepaints();
   }

   static int introTextId() {
      return introText;
   }

   static int rulesTextId() {
      return rulesText;
   }

   // ------------------------------------------------
   // Painting and keys

   protected synchronized void paint(Graphics g) {
      if(game==null) {
         g.setClip(0,0,getWidth(),getHeight());
         g.setColor(0);
         g.fillRect(0,0,getWidth(),getHeight());
         g.setColor(0xffffff);
         String total=AnimationManager.getText(8)+totalScore;
         AnimationManager.drawString(g,(screenWidth-AnimationManager.stringWidth(total,1))/2,50,
            total,1);
         g.drawRect(14,80,100,8);
         g.fillRect(14,80,progress,8);
         return;
      }
      if(game instanceof DanceScreen) ((DanceScreen)game).render(g);
      else ((RaceGame)game).paint(g);
      if(menu!=null) menu.paint(g);
   }

   protected synchronized void keyPressed(int keyCode) {
      int key=keyCode;
      if(keyCode==-6 || keyCode==-7) key=21;
      else if(keyCode<48 || keyCode>57) key=getGameAction(keyCode);
      if(menu!=null) menu.onKey(key);
      else if(game instanceof DanceScreen) ((DanceScreen)game).onKey(key);
      else if(game!=null) RaceGame.onKey(key);
   }

   protected synchronized void keyReleased(int keyCode) {
      if(menu!=null) return;
      if(game instanceof DanceScreen) ((DanceScreen)game).onKeyReleased();
      else if(game!=null) RaceGame.clearKey();
   }

   // ------------------------------------------------
   // Score

   /** The minigame is over: it may hand over its score. */
   static void finishGame() {
      scoreReady=true;
   }

   static void submitScore(int score) {
      totalScore+=score;
   }

   String formatScore(int score) {
      return AnimationManager.getText(7)+score;
   }

   // ------------------------------------------------
   // The message box

   /**
    * Opens the message box. Its height fits title and text within minHeight..maxHeight (0: no
    * bound); longer text scrolls. With opening, it opens from time with a short animation;
    * without showText its text area is left for the caller. leftChoice and rightChoice are text
    * ids of two choices (0: none).
    */
   static void showDialog(int minHeight,int maxHeight,String title,String text,long time,
         boolean opening,boolean showText,int leftChoice,int rightChoice) {
      int border=uiFrames[26].height;
      dialogTitle=title;
      dialogOpened=time;
      dialogOpening=opening;
      dialogShowText=showText;
      dialogChoices=null;
      if(leftChoice!=0) {
         dialogChoices=new int[] { leftChoice, rightChoice };
         retrySelected=true;
      }
      firstLine=0;
      helpPanel=wrap(text,dialogWidth-8);
      dialogReady=false;
      dialogTextTop=border+2+AnimationManager.fontHeights[0]+2+border+2;
      int textHeight=helpPanel.size()*AnimationManager.fontHeights[1];
      int rest=2+(dialogChoices!=null ? AnimationManager.fontHeights[1]+2 : 0)
         +(opening ? uiFrames[80].height+2*(2+border) : border);
      dialogHeight=dialogTextTop+textHeight+rest;
      if(maxHeight!=0 && dialogHeight>maxHeight) dialogHeight=maxHeight;
      if(minHeight!=0 && dialogHeight<minHeight) dialogHeight=minHeight;
      dialogTextBottom=dialogHeight-rest;
   }

   static void hideDialog() {
      helpPanel=null;
      dialogReady=false;
      softLeft=0;
      softRight=0;
   }

   /** Scrolls the box's text by one line. */
   static void scroll(int direction) {
      int visible=(dialogTextBottom-dialogTextTop)/AnimationManager.fontHeights[1];
      firstLine=Math.max(0,Math.min(firstLine+direction,helpPanel.size()-visible));
   }

   /** Draws the message box centred on (x, y); once it is fully open, dialogReady is set. */
   static void drawDialog(Graphics g,int x,int y,long time) {
      int height=dialogHeight;
      if(dialogOpening && time-dialogOpened<openTime)
         height=(int)(dialogHeight*Math.max(0,time-dialogOpened)/openTime);
      int left=x-dialogWidth/2;
      int top=y-height/2;
      g.setClip(0,0,screenWidth,screenHeight);
      g.setColor(0xffffff);
      g.fillRect(left,top,dialogWidth,height);
      g.setColor(0);
      g.drawRect(left,top,dialogWidth-1,height-1);
      if(height<dialogHeight) return;
      int border=uiFrames[26].height;
      int fontHeight=AnimationManager.fontHeights[1];
      drawBar(g,26,left,top,dialogWidth);
      AnimationManager.drawString(g,x-AnimationManager.stringWidth(dialogTitle,0)/2,top+border+2,
         dialogTitle,0);
      drawBar(g,26,left,top+dialogTextTop-2-border,dialogWidth);
      if(dialogShowText) {
         g.setClip(left,top+dialogTextTop,dialogWidth,dialogTextBottom-dialogTextTop);
         for(int i=firstLine;i<helpPanel.size();i++)
            AnimationManager.drawString(g,left+4,top+dialogTextTop+(i-firstLine)*fontHeight,
               (String)helpPanel.elementAt(i),1);
         g.setClip(0,0,screenWidth,screenHeight);
      }
      int rowY=top+dialogTextBottom+2;
      if(dialogChoices!=null) {
         for(int i=0;i!=2;i++) {
            String choice=AnimationManager.getText(dialogChoices[i]);
            int cx=left+dialogWidth/4+i*dialogWidth/2;
            int width=AnimationManager.stringWidth(choice,1);
            if(retrySelected==(i==0)) {
               g.setColor(0xffc000);
               g.fillRect(cx-width/2-2,rowY,width+4,fontHeight);
               g.setColor(0);
            }
            AnimationManager.drawString(g,cx-width/2,rowY,choice,1);
         }
         rowY+=fontHeight+2;
      }
      drawBar(g,26,left,rowY,dialogWidth);
      if(dialogOpening) {
         AnimationManager.drawFrame(g,uiAtlas,80,x-uiFrames[80].width/2,rowY+border+2);
         drawBar(g,26,left,rowY+border+2+uiFrames[80].height+2,dialogWidth);
      }
      dialogReady=true;
   }

   /** Splits text into lines no wider than width in the small font. */
   private static Vector wrap(String text,int width) {
      Vector lines=new Vector();
      String line="";
      int i=0;
      while(i<text.length()) {
         int j=text.indexOf(' ',i);
         if(j<0) j=text.length();
         String word=text.substring(i,j);
         String longer=line.length()==0 ? word : line+" "+word;
         if(line.length()>0 && AnimationManager.stringWidth(longer,1)>width) {
            lines.addElement(line);
            line=word;
         } else line=longer;
         i=j+1;
      }
      if(line.length()>0) lines.addElement(line);
      return lines;
   }

   /** Tiles a UI frame across width pixels from (x, y). */
   private static void drawBar(Graphics g,int frame,int x,int y,int width) {
      for(int i=x;i<x+width;i+=uiFrames[frame].width)
         AnimationManager.drawFrameClipped(g,uiAtlas,frame,i,y,x,y,width,uiFrames[frame].height);
   }

   // ------------------------------------------------
   // The bottom bar

   /** Soft-key labels as text ids (0: none). */
   static void setSoftKeys(int left,int right) {
      softLeft=left;
      softRight=right;
   }

   /**
    * The bottom bar: the time left of the round, total - (clock - since), and the soft keys;
    * while running, the left soft key is the menu's.
    */
   static void drawTimer(Graphics g,long since,long total,boolean running) {
      int y=screenHeight-uiFrames[33].height;
      g.setClip(0,0,screenWidth,screenHeight);
      drawBar(g,33,0,y,screenWidth);
      long left=Math.max(0,total-(clock-since))/1000;
      String time=left/60+(left%60<10 ? ":0" : ":")+left%60;
      int textY=screenHeight-AnimationManager.fontHeights[1];
      g.setColor(0xffffff);
      AnimationManager.drawString(g,(screenWidth-AnimationManager.stringWidth(time,1))/2,textY,
         time,1);
      int leftLabel=running ? 1 : softLeft;
      if(leftLabel!=0) AnimationManager.drawString(g,1,textY,AnimationManager.getText(leftLabel),1);
      if(softRight!=0) {
         String label=AnimationManager.getText(softRight);
         AnimationManager.drawString(g,screenWidth-1-AnimationManager.stringWidth(label,1),textY,
            label,1);
      }
   }
}
