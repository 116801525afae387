import static org.junit.Assert.*;

import org.junit.Test;

/** The race: its boxes and countdown, driving, a win and a loss. */
public class RaceTest {

   static int get(String name) throws Exception {
      return Phone.getInt(RaceGame.class,null,name);
   }

   static int state() throws Exception {
      return ((int[])Phone.get(RaceGame.class,null,"states"))[0];
   }

   static int lane() throws Exception {
      return (get("carX")-get("roadX"))/get("laneWidth");
   }

   /** The race after the dance was left, at its intro box. */
   static GameCanvas race() throws Exception {
      GameCanvas canvas=Phone.newCanvas();
      DanceTest.leave(canvas);
      Phone.run(canvas,300);
      return canvas;
   }

   /** Through the boxes and the countdown to the start of the race. */
   static GameCanvas start() throws Exception {
      GameCanvas canvas=race();
      Phone.press(canvas,53);
      Phone.press(canvas,53);
      Phone.press(canvas,53);
      Phone.runUntil(canvas,() -> state()==4,3000);
      return canvas;
   }

   @Test
   public void introBoxesRulesAndCountdownLeadToTheRace() throws Exception {
      GameCanvas canvas=race();
      assertEquals(1,state());
      assertTrue(AnimationManager.getText(11).startsWith(Phone.boxLine()));
      Phone.press(canvas,53);
      assertEquals(2,((int[])Phone.get(RaceGame.class,null,"states"))[1]);
      assertTrue(GameCanvas.helpPanel.isEmpty());
      canvas.keyPressed(53);
      assertEquals(2,state());
      assertTrue(AnimationManager.getText(12).startsWith(Phone.boxLine()));
      // Confirm counts only once the rules box is drawn.
      canvas.keyPressed(53);
      assertEquals(2,state());
      Phone.paint(canvas);
      Phone.press(canvas,53);
      assertEquals(3,state());
      Phone.run(canvas,1000);
      assertEquals(3,state());
      Phone.runUntil(canvas,() -> state()==4,1000);
      assertEquals(40000,get("duration"));
      assertEquals(null,GameCanvas.helpPanel);
   }

   @Test
   public void lanesSpeedAndACrash() throws Exception {
      GameCanvas canvas=start();
      assertEquals(1,lane());
      Phone.press(canvas,54);
      Phone.run(canvas,1000);
      assertEquals(2,lane());
      Phone.press(canvas,52);
      Phone.run(canvas,1000);
      Phone.press(canvas,52);
      Phone.run(canvas,1000);
      assertEquals(0,lane());
      Phone.press(canvas,54);
      Phone.run(canvas,1000);
      int cruise=get("speed");
      canvas.keyPressed(50);
      Phone.run(canvas,300);
      int fast=get("speed");
      assertTrue(fast>cruise);
      canvas.keyReleased(50);
      canvas.keyPressed(56);
      Phone.run(canvas,200);
      assertTrue(get("speed")<fast);
      canvas.keyReleased(56);
      // Full speed ahead until the traffic in the lane is reached.
      canvas.keyPressed(50);
      Phone.runUntil(canvas,() -> get("carState")==5,30000);
      canvas.keyReleased(50);
      assertEquals(-22,get("score"));
      assertEquals(1,get("crashCount"));
   }

   @Test
   public void raceWonByPickingUpItemsInTheOuterLanes() throws Exception {
      GameCanvas canvas=start();
      long start=((long[])Phone.get(RaceGame.class,null,"stateTimes"))[0];
      int reach=get("carHalfHeight");
      // Full speed into the traffic first, for a crash to count.
      canvas.keyPressed(50);
      Phone.runUntil(canvas,() -> get("carState")==5,30000);
      canvas.keyReleased(50);
      Phone.runUntil(canvas,() -> get("carState")==0,2000);
      int hits=0;
      for(int frame=0;state()==4;frame++) {
         assertTrue(frame<1100);
         // Make for the nearest item not yet passed, on its side of the road.
         int y=get("cameraY");
         int side=-1;
         int itemY=Integer.MAX_VALUE;
         for(int s=0;s!=2;s++) {
            int items[]=(int[])Phone.get(RaceGame.class,null,s==0 ? "leftItems" : "rightItems");
            for(int i=0;i<items.length;i+=3)
               if(items[i+1]==0 && items[i]>=y-reach && items[i]<itemY) { itemY=items[i]; side=s*2; }
         }
         boolean gas=false;
         if(side>=0 && get("carState")==0) {
            if(lane()<side) Phone.press(canvas,54);
            else if(lane()>side) Phone.press(canvas,52);
            else if(itemY<=y+reach) {
               Phone.press(canvas,53);
               hits++;
               assertEquals(hits,get("hitCount"));
            } else gas=get("speed")<get("trafficSpeed");
         }
         // Speed up to the traffic's pace, a frame at a time.
         if(gas) canvas.keyPressed(50);
         canvas.step(Phone.FRAME);
         if(gas) canvas.keyReleased(50);
         Phone.paint(canvas);
      }
      assertEquals(5,state());
      assertEquals(4,hits);
      // At the end crashCount holds the crash factor: 3 a crash, at most 50.
      int factor=get("crashCount");
      long end=((long[])Phone.get(RaceGame.class,null,"stateTimes"))[0];
      // 45 an item, less 22 a crash, plus the time bonus, scaled by the crash factor
      int raw=4*45-22*factor/3+(int)((end-start)/10000>>1);
      assertEquals(canvas.formatScore(AnimationManager.scale(raw,100-factor)),Phone.boxLine());
   }

   @Test
   public void raceLostOnTimeThenRetryAndLeave() throws Exception {
      final GameCanvas canvas=start();
      Phone.runUntil(canvas,() -> state()==5,42000);
      assertTrue(AnimationManager.getText(35).startsWith(Phone.boxLine()));
      assertTrue(GameCanvas.retrySelected);
      Phone.press(canvas,53);
      assertEquals(2,state());
      Phone.press(canvas,53);
      Phone.runUntil(canvas,() -> state()==5,45000);
      Phone.press(canvas,56);
      assertFalse(GameCanvas.retrySelected);
      int total=Phone.getInt(GameCanvas.class,null,"totalScore");
      Phone.press(canvas,53);
      assertEquals(6,state());
      Phone.run(canvas,2*Phone.FRAME);
      assertTrue(Phone.game(canvas) instanceof DanceScreen);
      assertEquals(total,Phone.getInt(GameCanvas.class,null,"totalScore"));
   }
}
