import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resources, animations, text and the integer maths of the games.
 * Group files (*.obj) hold one frame a line, "image frame x y width height"; animations (*.anm2)
 * one 50 ms frame a line, "clip image frame dx dy"; text.txt holds text N on line N.
 */
final class AnimationManager {

   static final int fontHeights[];
   private static final Font fonts[]={
      Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL)
   };
   static {
      fontHeights=new int[] { fonts[0].getHeight(), fonts[1].getHeight() };
   }

   static final int FRAME_TIME=50; // ms a frame
   private static Random rnd=new Random();
   private static Hashtable groups=new Hashtable();     // group name -> (image name -> Atlas)
   private static Hashtable animations=new Hashtable(); // animation name -> (clip name -> Clip)
   private static Hashtable starts=new Hashtable();     // animation + "/" + clip -> Long start
   private static Vector texts=null;

   // ------------------------------------------------
   // Files

   /** Reads a resource's lines; with split, each non-empty one as its words. */
   private static Vector readLines(String name,boolean split) {
      InputStream in=AnimationManager.class.getResourceAsStream("/"+name);
      if(in==null) throw new IllegalStateException("Missing "+name);
      StringBuffer all=new StringBuffer();
      try {
         byte buf[]=new byte[1024];
         int n;
         while((n=in.read(buf))>0) all.append(new String(buf,0,n,"UTF-8"));
         in.close();
      } catch(IOException ex) {
         throw new IllegalStateException("Cannot read "+name);
      }
      Vector lines=new Vector();
      int start=0;
      String s=all.toString();
      while(start<=s.length()) {
         int end=s.indexOf('\n',start);
         if(end<0) end=s.length();
         String line=s.substring(start,end);
         if(!split) lines.addElement(line);
         else if((line=line.trim()).length()>0) {
            Vector words=new Vector();
            int i=0;
            while(i<line.length()) {
               int j=line.indexOf(' ',i);
               if(j<0) j=line.length();
               if(j>i) words.addElement(line.substring(i,j));
               i=j+1;
            }
            String w[]=new String[words.size()];
            words.copyInto(w);
            lines.addElement(w);
         }
         start=end+1;
      }
      return lines;
   }

   /** A resource's lines as their words, gathered by their first word. */
   private static Hashtable readGroups(String name) {
      Vector lines=readLines(name,true);
      Hashtable table=new Hashtable();
      for(int i=0;i!=lines.size();i++) {
         String w[]=(String[])lines.elementAt(i);
         Vector list=(Vector)table.get(w[0]);
         if(list==null) { list=new Vector(); table.put(w[0],list); }
         list.addElement(w);
      }
      return table;
   }

   // ------------------------------------------------
   // Atlas groups

   static void openResource(String name) {
      Hashtable frameLists=readGroups(name);
      Hashtable atlases=new Hashtable();
      for(Enumeration e=frameLists.keys();e.hasMoreElements();) {
         String image=(String)e.nextElement();
         Vector list=(Vector)frameLists.get(image);
         int count=0;
         for(int i=0;i!=list.size();i++)
            count=Math.max(count,Integer.parseInt(((String[])list.elementAt(i))[1])+1);
         Rect frames[]=new Rect[count];
         for(int i=0;i!=list.size();i++) {
            String w[]=(String[])list.elementAt(i);
            frames[Integer.parseInt(w[1])]=new Rect(Integer.parseInt(w[2]),Integer.parseInt(w[3]),
               Integer.parseInt(w[4]),Integer.parseInt(w[5]));
         }
         atlases.put(image,new Atlas(frames));
      }
      groups.put(name,atlases);
   }

   static void addImage(String group,String imageName,Image image) {
      getAtlas(group,imageName).image=image;
   }

   static Atlas getAtlas(String group,String imageName) {
      return (Atlas)((Hashtable)groups.get(group)).get(imageName);
   }

   static void closeResource(String name) {
      groups.remove(name);
   }

   // ------------------------------------------------
   // Images

   static Image loadImage(String name) {
      try {
         return Image.createImage(name.startsWith("/") ? name : "/"+name);
      } catch(IOException ex) {
         throw new IllegalStateException("Cannot load "+name);
      }
   }

   static Image createImage(int width,int height) {
      return Image.createImage(width,height);
   }

   static void collectGarbage() {
      System.gc();
   }

   // ------------------------------------------------
   // Animations

   /** Loads an animation; the images it names must already be added to an open group. */
   static void loadAnimation(String name) {
      Hashtable clipLines=readGroups(name);
      Hashtable clips=new Hashtable();
      for(Enumeration e=clipLines.keys();e.hasMoreElements();) {
         String clipName=(String)e.nextElement();
         Vector list=(Vector)clipLines.get(clipName);
         Clip clip=new Clip();
         clip.frames=list.size();
         clip.atlas=new Atlas[clip.frames];
         clip.number=new int[clip.frames];
         clip.dx=new int[clip.frames];
         clip.dy=new int[clip.frames];
         for(int i=0;i!=clip.frames;i++) {
            String w[]=(String[])list.elementAt(i);
            clip.atlas[i]=findAtlas(w[1]);
            clip.number[i]=Integer.parseInt(w[2]);
            clip.dx[i]=Integer.parseInt(w[3]);
            clip.dy[i]=Integer.parseInt(w[4]);
         }
         clips.put(clipName,clip);
      }
      animations.put(name,clips);
   }

   private static Atlas findAtlas(String imageName) {
      for(Enumeration e=groups.elements();e.hasMoreElements();) {
         Atlas atlas=(Atlas)((Hashtable)e.nextElement()).get(imageName);
         if(atlas!=null) return atlas;
      }
      throw new IllegalStateException("No open group holds "+imageName);
   }

   static void unloadAnimation(String name) {
      animations.remove(name);
   }

   /** The flag is part of the caller's form; the clip is the same either way. */
   static Clip getClip(String animation,String clip,boolean flag) {
      return (Clip)((Hashtable)animations.get(animation)).get(clip);
   }

   static void startAnimation(String clip,String animation,long time) {
      starts.put(animation+"/"+clip,new Long(time));
   }

   /** Forgets every start time set by startAnimation. */
   static void clearAll() {
      starts.clear();
   }

   /**
    * Draws the clip's frame for time - start (start -1: the one startAnimation recorded) at
    * (x, y) plus the frame's offset. A looping clip wraps; a non-looping one past its end keeps
    * its last frame and returns false. Returns true while the clip plays.
    */
   static boolean drawAnimation(Graphics g,String clip,String animation,int x,int y,long time,
         long start,boolean loop) {
      Clip c=getClip(animation,clip,false);
      if(start==-1) {
         Long recorded=(Long)starts.get(animation+"/"+clip);
         start=recorded==null ? 0 : recorded.longValue();
      }
      long index=(time-start)/FRAME_TIME;
      if(index<0) index=0;
      boolean playing=true;
      if(loop) index%=c.frames;
      else if(index>=c.frames) { index=c.frames-1; playing=false; }
      int i=(int)index;
      drawFrame(g,c.atlas[i],c.number[i],x+c.dx[i],y+c.dy[i]);
      return playing;
   }

   // ------------------------------------------------
   // Text and fonts

   static String getText(int id) {
      if(texts==null) texts=readLines("text.txt",false);
      return (String)texts.elementAt(id);
   }

   static int stringWidth(String text,int font) {
      return fonts[font].stringWidth(text);
   }

   static void drawString(Graphics g,int x,int y,String text,int font) {
      g.setFont(fonts[font]);
      g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
   }

   // ------------------------------------------------
   // Drawing

   static void drawFrame(Graphics g,Atlas atlas,int frame,int x,int y) {
      Rect r=atlas.frames[frame];
      g.drawRegion(atlas.image,r.x,r.y,r.width,r.height,Sprite.TRANS_NONE,x,y,
         Graphics.TOP|Graphics.LEFT);
   }

   static void drawFrameClipped(Graphics g,Atlas atlas,int frame,int x,int y,
         int clipX,int clipY,int clipWidth,int clipHeight) {
      int oldX=g.getClipX();
      int oldY=g.getClipY();
      int oldWidth=g.getClipWidth();
      int oldHeight=g.getClipHeight();
      g.setClip(clipX,clipY,clipWidth,clipHeight);
      drawFrame(g,atlas,frame,x,y);
      g.setClip(oldX,oldY,oldWidth,oldHeight);
   }

   // ------------------------------------------------
   // Integer maths

   /** value * percent / 100 */
   static int scale(int value,int percent) {
      return value*percent/100;
   }

   /** part as a percentage of whole */
   static int percentOf(int part,int whole) {
      return part*100/whole;
   }

   /** 0 .. n-1 */
   static int random(int n) {
      return rnd.nextInt(n);
   }

   /**
    * centre moved by a random amount of up to percent of it: above for side 1, below for -1,
    * either way for 0.
    */
   static int randomSpread(int centre,int percent,int side) {
      int shift=random(scale(centre,percent)+1);
      if(side==0) side=random(2)==0 ? -1 : 1;
      return centre+side*shift;
   }

   /** The sine of an angle in degrees, times 1000. */
   static int sin(int degrees) {
      return (int)Math.floor(Math.sin(Math.toRadians(degrees))*1000+0.5);
   }

   static int sqrt(int n) {
      return (int)Math.sqrt(n);
   }

   /** True when the rectangles overlap; touching edges do not. */
   static boolean intersects(Rect a,Rect b) {
      return a.x<b.x+b.width && b.x<a.x+a.width && a.y<b.y+b.height && b.y<a.y+a.height;
   }
}
