/*
 * Runs a three-lane driving minigame in a 128-wide, 149-high area. loadGame builds the road images
 * and sizes. A phase machine in states[0] then steps through two dialog phases (the second also
 * generates the track), a pre-race animation, the race, a result dialog and finish. During the
 * race, update moves the car with constant-acceleration formulas measured from the snapshot
 * saveMotion takes, scrolls each lane's traffic at its own speed, recycles traffic past the track
 * end and resolves crashes, while onKey and clearKey switch the car's mode. paint draws from the
 * same static state using top = cameraY + Layout.boardHeight, where a larger world y is further up
 * the screen; unload releases everything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame
    implements GameContext
{
	
	/**
	 * Extra band below the screen bottom within which drawSideItems still draws an item.
	 */
	private static final int MESSAGE_HEIGHT = 74;
	
	/**
	 * Difficulty passed to setDifficulty; loadGame maps level index 100 to 4.
	 */
	private static int level;
	
	/**
	 * Needle length for drawSpeedGauge, one less than the height of interface frame 31.
	 */
	private static int gaugeHeight;
    /**
     * Speeds are world units per second and accelerations units per second squared, since update
     * multiplies them by milliseconds and divides by 1000; loadGame scales all of them from the
     * car height.
     */
    private static int maxSpeed;
    private static int minSpeed;
    private static int acceleration;
    /**
     * Rate at which speed changes; setCarMode sets it and update zeroes it once speed reaches
     * maxSpeed or minSpeed.
     */
    private static int verticalAcceleration;
	private static int trafficSpeed;
    /**
     * With startY, savedSpeed and targetX, the snapshot saveMotion takes; update measures elapsed
     * time from it.
     */
    private static long lastTime;
    /**
     * Lateral speed of the current lane change, negative to the left, zero otherwise.
     */
    private static int slideSpeed;
    private static int speed;
    private static int savedSpeed;
    /**
     * Race length, in milliseconds after setDifficulty.
     */
    private static int duration;
    /**
     * Items to collect to win the race.
     */
    private static int targetCount;
    private static int laneChangeSpeed;
    /**
     * World y of the track end: 149 until generateTrack sets it from duration and maxSpeed.
     */
    private static int trackEnd;
    /**
     * World y of the player car's centre; the screen shows world y from top - 149 to top, with top
     * = cameraY + Layout.boardHeight.
     */
    private static int cameraY;

    /**
     * Slot 0 is the main phase (1 and 2 show dialogs, 3 plays pre.anm2, 4 is the race, 5 shows the
     * result, 6 finishes the game); slot 1 is the sub-phase of phase 1. Null after unload, which
     * makes enterState do nothing.
     */
    private static int[] states;
    /**
     * Time each slot's state was entered; exitState sets it to -1. stateTimes[0] during the race
     * is the moment traffic positions and several animations count from.
     */
    private static long[] stateTimes;
    /**
     * Set by collectItem when hitCount reaches targetCount; it chooses the result dialog and the
     * time bonus in exitState.
     */
    private static boolean won;
    private static int score;
    /**
     * Crashes this race; exitState triples it, caps it at 50 and scales score by 100 minus it.
     */
    private static int crashCount;
    /**
     * Set by paint when an intro animation stops playing; update and the sub-phase logic read it.
     */
    private static boolean introFinished;
    private static GameCanvas game;
    private static Image images[];
    private static Atlas atlas;
    /**
     * Last key pressed; clearKey resets it to 0, and a slide continues into the next lane only
     * while it is still 52 or 54.
     */
    private static int lastKey;

    /**
     * Size of the road image: three lanes wide, and tall enough to cover 149 rows in whole tiles.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Car mode: 0 cruise, 1 speeding up, 2 slowing, 3 and 4 sliding left and right, 5 crash ahead,
     * 6 and 7 side crashes while moving left and right.
     */
    private static int carState;
    private static int carWidth;
    private static int carHeight;
    private static int carHalfWidth;
    private static int carHalfHeight;
    private static int carX;
    /**
     * Holds carX as of the last saveMotion, so during a slide update measures the new carX from
     * it; after a side crash it is first set to the current lane centre.
     */
    private static int targetX;
    private static int startY;
    /**
     * Immediate x nudge applied when a lane change starts.
     */
    private static int carShift;
    /**
     * Time setCarMode last ran; crash timing and blinking count from it.
     */
    private static long phaseStart;
    /**
     * Animation start time per item, one entry per three ints in leftItems or rightItems; set when
     * the track is generated and when the item is collected.
     */
    private static long leftTimes[];
    private static long rightTimes[];
    /**
     * Screen x where the right verge image starts.
     */
    private static int rightEdge;
    /**
     * Screen x of the road's left edge, which centres the three lanes in the 128 width.
     */
    private static int roadX;
    /**
     * Cleared when time runs out or all targets are collected; update then moves to state 5.
     */
    private static boolean racing;
    private static boolean startedTimer;
    /**
     * True while the heart or hint animation started by showHints still plays.
     */
    private static boolean showHints;
    private static boolean heartVisible;
    private static boolean hintVisible;

    /**
     * Lane under the car (0 left to 2 right) and the lane it is sliding into; equal except during
     * a slide. setCarMode recomputes both from carX.
     */
    private static int lane = -1;
    private static int targetLane = -1;

    private static int hitCount;

    // Four ints per obstacle: frame type, start y, current y, half length
    private static int obstacles[];
    // Per lane: first and last obstacle index near the player
    private static int obstacleRanges[];

    /**
     * Traffic speed per lane, in the same units as speed; a lane's cars move up by it from
     * stateTimes[0].
     */
    private static int laneSpeeds[];

    // Three ints per item: y, collected flag, label index
    private static int leftItems[];
    private static int rightItems[];
    // Two ints per roadside decoration: type, y
    private static int leftDecorations[];
    /**
     * Same layout as leftDecorations. Type 0 marks an empty slot that buildDecorations fills.
     */
    private static int rightDecorations[];

    /**
     * Number of the last decoration on each side known to be below the screen; drawDecorations
     * skips up to it. resetRoad sets both to -1.
     */
    private static int leftCursor;
    private static int rightCursor;

    /**
     * Road rectangle; drawItem uses its left and right edges to place side items.
     */
    private static Rect roadBounds;
    private static int laneWidth;
    private static int roadTileHeight;
    /**
     * Height of the stripe image: the largest multiple of the stripe tile height not above 149.
     */
    private static int stripeHeight;

    /**
     * Race start for the timeout check, reset on the first racing update.
     */
    private static long startTime;
    /**
     * Time of the current update; set by update and loadGame and used for every state stamp and
     * animation start.
     */
    private static long currentTime;

    /**
     * Car collision rectangle in world y, built by updateCarRect; during a slide it spans two
     * lanes.
     */
    private static Rect carBounds;

    /**
     * Animation names in anim_girl2.anm2, two per item label: entry 2k for an uncollected item and
     * 2k+1 after collection.
     */
    private static String leftLabels[];
    private static String rightLabels[];

    private static int hudIcons[];

    /**
     * Runs the exit actions of a slot's current state before enterState replaces it. Leaving a
     * dialog phase resets the road, and leaving the race settles the score.
     */
    private static void exitState(int slot)
    {
        switch(slot)
        {
        case 0: // '\0'
            switch(states[0])
            {
            case 1: // '\001'
            case 2: // '\002'
            case 5: // '\005'
                GameCanvas.hideDialog();
                resetRoad();
                break;

            case 4: // '\004'
                if(won)
                {
                    // Time bonus: duration 40000 with 4 targets gives 10000 ms per target, so
                    // 30000 ms of racing adds 30000 / 10000 = 3, shifted down to 1.
                    int msPerTarget = duration / targetCount;
                    score += (int)((currentTime - stateTimes[0]) / msPerTarget >> 1);
                    // Each crash costs 3 up to 50; four crashes give 12, so the score is scaled by
                    // 88.
                    crashCount *= 3;
                    if(crashCount > 50)
                        crashCount = 50;
                    score = AnimationManager.scale(score, 100 - crashCount);
                } else
                {
                    // A lost race scores nothing.
                    score = 0;
                }
                break;
            }
            break;
        }
        // -1 marks the slot's state as left.
        stateTimes[slot] = -1L;
    }

    /**
     * Switches a slot to a new state: collects garbage, runs exitState for the old state, sets the
     * new one up, then records the state and its entry time. The record comes last, so exitState
     * and the setup code still see the old state and time.
     */
    private static void enterState(int slot, int state)
    {
        // After unload, states is null and late calls are ignored.
        if(states == null)
            return;
        AnimationManager.collectGarbage();
        exitState(slot);
        switch(slot)
        {
        case 1: // '\001'
            switch(state)
            {
            case 2: // '\002'
                introFinished = false;
                AnimationManager.startAnimation("viz_big", "anim_interface.anm2", currentTime);
                // Square dialog whose side adds the first font height, UI frames 80 and 26 (frame
                // 26 four times, each with 2 extra), picture frame 19 and 4 more.
                int size = AnimationManager.fontHeights[0] + 2 * (2 + GameCanvas.uiFrames[26].height) + (GameCanvas.uiFrames[80].height + 2 * (2 + GameCanvas.uiFrames[26].height)) + AnimationManager.getAtlas("gfx_picup.obj", "interface_detali.png").frames[19].height + 4;
                GameCanvas.showDialog(size, size, AnimationManager.getText(29), "", currentTime, true, false, 0, 0);
                break;
            }
            break;

        case 0: // '\0'
            switch(state)
            {
            case 4: // '\004'
                // Race start: speed begins at the traffic speed of the car's lane, and counters,
                // hints and the win flag are cleared.
                speed = laneSpeeds[getLane()];
                crashCount = 0;
                score = 0;
                racing = true;
                startedTimer = false;
                hitCount = 0;
                won = false;
                setCarMode(0);
                showHints = false;
                racing = true;
                startTime = currentTime;
                break;

            case 1: // '\001'
                // The car starts centred in the middle lane: carX - roadX is 1.5 lane widths, so
                // lane and targetLane are 1.
                carX = targetX = roadX + laneWidth + laneWidth / 2;
                startY = cameraY;
                lane = targetLane = (carX - roadX) / laneWidth;
                setCarMode(0);
                // The sub-phase is set directly, not through enterState, so stateTimes[1] is not
                // stamped here.
                states[1] = 1;
                GameCanvas.showDialog(0, getBottomY(), AnimationManager.getText(29), AnimationManager.getText(GameCanvas.introTextId()), currentTime, true, true, 0, 0);
                resetRoad();
                break;

            case 2: // '\002'
                carX = targetX = roadX + laneWidth + laneWidth / 2;
                lane = targetLane = (carX - roadX) / laneWidth;
                setCarMode(0);
                GameCanvas.setSoftKeys(2, 0);
                // setDifficulty sets trackEnd, which buildDecorations needs to extend the roadside
                // decorations over the whole track. Entries already placed for the first screen
                // are kept.
                setDifficulty(level);
                buildDecorations(trackEnd);
                // Rules dialog shown after the track exists.
                GameCanvas.showDialog(0, getBottomY(), AnimationManager.getText(26), AnimationManager.getText(GameCanvas.rulesTextId()), currentTime, false, true, 0, 0);
                break;

            case 3: // '\003'
                introFinished = false;
                // update moves to the race once paint finds this animation has stopped.
                AnimationManager.startAnimation("10", "pre.anm2", currentTime);
                break;

            case 5: // '\005'
                // A win shows the score; a loss shows text 35 with soft keys 3 and 4, between
                // which onKey chooses retry or finish.
                if(won)
                {
                    GameCanvas.setSoftKeys(2, 0);
                    GameCanvas.showDialog(0, 0, "", game.formatScore(score), currentTime, false, true, 0, 0);
                } else
                {
                    GameCanvas.setSoftKeys(3, 4);
                    GameCanvas.showDialog(0, 0, "", AnimationManager.getText(35), currentTime, false, true, 3, 4);
                }
                break;

            case 6: // '\006'
                GameCanvas.finishGame();
                break;
            }
            break;
        }
        states[slot] = state;
        stateTimes[slot] = currentTime;
    }

    /**
     * Returns the camera to the first screen (top becomes 149) and forgets which decorations and
     * obstacles were passed. The cursors at -1 make drawDecorations start from the first entry;
     * obstacleRanges holds a first and last index for each of three lanes.
     */
    private static void resetRoad()
    {
        cameraY = 149 - Layout.boardHeight;
        rightCursor = -1;
        leftCursor = -1;
        obstacleRanges = new int[6];
    }

    /**
     * Fills both decoration arrays up to world y length, keeping entries already placed. There are
     * (length / 149) * 2 slots per side, so 149 gives 2 and 8000 gives 106. Each empty slot gets a
     * random type and a y one gap above the previous base. If its frame would reach below that
     * base it is pushed up to clear it. Filled slots keep their y, which becomes the next base.
     */
    private static void buildDecorations(int length)
    {
        int count = (length / 149) * 2;
        int placed[] = new int[count * 2];
        if(leftDecorations != null)
            System.arraycopy(leftDecorations, 0, placed, 0, Math.min(placed.length, leftDecorations.length));
        leftDecorations = placed;
        // Starting gap is half the average spacing; for length 149 and count 2 that is 149 / 2 >>
        // 1 = 37.
        int gap = length / count >> 1;
        int y = AnimationManager.random(74);
        for(int index = 0, number = 0; index < leftDecorations.length; index += 2, number++)
        {
            int next;
            if(leftDecorations[index + 0] == 0)
            {
                leftDecorations[index + 0] = 1 + AnimationManager.random(6);
                Rect rect = atlas.frames[getFrame(leftDecorations[index + 0], true)];
                leftDecorations[index + 1] = y + gap;
                // The first slot, or one whose frame bottom stays above the previous base, keeps
                // its place; the next base then skips a gap plus a random part.
                if(index == 0 || leftDecorations[index + 1] - rect.height > y)
                {
                    next = y + (gap + AnimationManager.random(gap));
                } else
                {
                    // Otherwise it is moved up so its bottom clears the previous base, and its own
                    // y becomes the next base.
                    leftDecorations[index + 1] = y + rect.height + AnimationManager.random(gap);
                    next = leftDecorations[index + 1];
                }
            } else
            {
                next = leftDecorations[index + 1];
            }
            y = next;
            // Spreads the remaining length over the slots left; on the last pass count - number is
            // 1.
            gap = (length - y) / (count - number);
        }

        // The right side repeats the same steps with its own random values and right-hand frames.
        placed = new int[count * 2];
        if(rightDecorations != null)
            System.arraycopy(rightDecorations, 0, placed, 0, Math.min(placed.length, rightDecorations.length));
        rightDecorations = placed;
        gap = length / count >> 1;
        y = AnimationManager.random(74);
        for(int index = 0, number = 0; index < rightDecorations.length; index += 2, number++)
        {
            int next;
            if(rightDecorations[index + 0] == 0)
            {
                rightDecorations[index + 0] = 1 + AnimationManager.random(6);
                Rect rect = atlas.frames[getFrame(rightDecorations[index + 0], false)];
                rightDecorations[index + 1] = y + gap;
                if(index == 0 || rightDecorations[index + 1] - rect.height > y)
                {
                    next = y + (gap + AnimationManager.random(gap));
                } else
                {
                    rightDecorations[index + 1] = y + rect.height + AnimationManager.random(gap);
                    next = rightDecorations[index + 1];
                }
            } else
            {
                next = rightDecorations[index + 1];
            }
            y = next;
            gap = (length - y) / (count - number);
        }

    }

    /**
     * Dialog position: 149 minus twice UI frame 33's height.
     */
    private static int getBottomY()
    {
        return 149 - 2 * GameCanvas.uiFrames[33].height;
    }

    /**
     * For levels 0 to 4, picks race length in seconds, cars per lane, items per side and items to
     * collect, then converts the length to milliseconds and generates the track. Level 0, for
     * example, gives 40 s, 14 cars per lane, 6 items per side and 4 to collect.
     */
    private static void setDifficulty(int difficulty)
    {
        int obstacleCount = 10;
        int itemCount = 4;
        switch(difficulty)
        {
        case 0: // '\0'
            duration = 40;
            obstacleCount = 14;
            itemCount = 6;
            targetCount = 4;
            break;

        case 1: // '\001'
            duration = 60;
            obstacleCount = 19;
            itemCount = 5;
            targetCount = 6;
            break;

        case 2: // '\002'
            duration = 80;
            obstacleCount = 25;
            itemCount = 6;
            targetCount = 8;
            break;

        case 3: // '\003'
            targetCount = 12;
            obstacleCount = 32;
            itemCount = 11;
            duration = 105;
            break;

        case 4: // '\004'
            targetCount = 15;
            obstacleCount = 36;
            itemCount = 13;
            duration = 120;
            break;
        }
        duration *= 1000;
        generateTrack(duration, itemCount, obstacleCount);
    }

    /**
     * Stores the canvas in a static field, so all static code uses the last instance created.
     */
    public RaceGame(GameCanvas gameCanvas)
    {
        game = gameCanvas;
    }

    /**
     * Loads art and animations while reporting progress from 10 to 100, takes sizes and speeds
     * from atlas frames, and pre-renders the road, both verges and the lane stripes into four
     * images. It then places the first screen of decorations and enters state 1. The track itself
     * is generated later, on entering state 2.
     */
    static void loadGame(long time, int levelIndex)
    {
        AnimationManager.collectGarbage();
        level = levelIndex == 100 ? 4 : levelIndex;
        states = new int[3];
        stateTimes = new long[states.length];
        final String resourceName = "gfx_picup.obj";
        AnimationManager.openResource(resourceName);
        game.setProgress(10);
        AnimationManager.addImage(resourceName, "doroga.png", AnimationManager.loadImage("/doroga.png"));
        AnimationManager.addImage(resourceName, "interface_detali.png", AnimationManager.loadImage("/interface_detali.png"));
        game.setProgress(30);
        AnimationManager.addImage(resourceName, "bliki.png", AnimationManager.loadImage("/bliki.png"));
        AnimationManager.addImage(resourceName, "girl.png", AnimationManager.loadImage("/girl.png"));
        game.setProgress(50);
        atlas = AnimationManager.getAtlas(resourceName, "doroga.png");
        AnimationManager.loadAnimation("anim_girl2.anm2");
        game.setProgress(60);
        AnimationManager.loadAnimation("anim_car2.anm2");
        game.setProgress(70);
        AnimationManager.loadAnimation("anim_interface.anm2");
        game.setProgress(80);
        Rect tiles[] = atlas.frames;
        // Only the first screen exists until setDifficulty extends the track.
        trackEnd = 149;
        laneSpeeds = new int[3];
        roadTileHeight = tiles[13].height;
        laneWidth = tiles[12].width;
        carWidth = tiles[1].width;
        carHeight = tiles[1].height;
        carHalfWidth = carWidth >> 1;
        carHalfHeight = carHeight >> 1;
        carShift = AnimationManager.scale(carWidth, 25);
        // Speeds and acceleration follow the car height: scale(carHeight, 380) for the top speed,
        // 90 for the lowest, 210 for traffic and 500 for acceleration.
        maxSpeed = AnimationManager.scale(carHeight, 380);
        minSpeed = AnimationManager.scale(carHeight, 90);
        trafficSpeed = AnimationManager.scale(carHeight, 210);
        acceleration = AnimationManager.scale(carHeight, 500);
        gaugeHeight = AnimationManager.getAtlas(resourceName, "interface_detali.png").frames[31].height - 1;
        images = new Image[4];
        int tileHeight = tiles[12].height;
        bufferWidth = tiles[12].width * 3;
        // Road image height rounds 149 up to whole tiles: tile height 40 gives 3 full tiles and a
        // remainder of 29, so 4 tiles, 160.
        bufferHeight = (149 / tileHeight + (149 % tileHeight != 0 ? 1 : 0)) * tileHeight;
        stripeHeight = 149 / roadTileHeight * roadTileHeight;
        Image image = AnimationManager.createImage(bufferWidth, bufferHeight);
        AnimationManager.collectGarbage();
        images[0] = image;
        Graphics graphics = image.getGraphics();
        // Tiles frame 12 across three lane widths and down the whole image.
        for(int x = 0; x < bufferWidth; x += laneWidth)
        {
            for(int y = 0; y < bufferHeight; y += tileHeight)
                AnimationManager.drawFrameClipped(graphics, atlas, 12, x, y, 0, 0, image.getWidth(), image.getHeight());

        }

        tileHeight = tiles[14].height;
        // Left verge width is (128 - bufferWidth) >> 1, because >> binds looser than -; its height
        // rounds 149 down to whole tiles. Frame 14 is drawn flush with the image's right edge.
        image = AnimationManager.createImage(128 - bufferWidth >> 1, 149 / tileHeight * tileHeight);
        AnimationManager.collectGarbage();
        images[1] = image;
        graphics = image.getGraphics();
        for(int y = 0; y < image.getHeight(); y += tileHeight)
            AnimationManager.drawFrameClipped(graphics, atlas, 14, image.getWidth() - tiles[14].width, y, 0, 0, image.getWidth(), image.getHeight());

        tileHeight = tiles[16].height;
        // The right verge takes the rest of the 128 width, so an odd leftover goes to this side.
        image = AnimationManager.createImage(128 - bufferWidth - images[1].getWidth(), 149 / tileHeight * tileHeight);
        AnimationManager.collectGarbage();
        images[2] = image;
        graphics = image.getGraphics();
        for(int y = 0; y < image.getHeight(); y += tileHeight)
            AnimationManager.drawFrameClipped(graphics, atlas, 16, 0, y, 0, 0, image.getWidth(), image.getHeight());

        rightEdge = 128 - images[2].getWidth();
        // Stripe image made of frame 13, stripeHeight tall.
        image = AnimationManager.createImage(tiles[13].width, stripeHeight);
        AnimationManager.collectGarbage();
        images[3] = image;
        graphics = image.getGraphics();
        drawStripes(graphics, 0, 0, image.getWidth(), image.getHeight());
        // Same centring as the left verge: with bufferWidth 96, roadX is 16.
        roadX = 128 - bufferWidth >> 1;
        leftLabels = new String[6];
        rightLabels = new String[6];
        leftLabels[0] = "3";
        leftLabels[1] = "3.2";
        leftLabels[2] = "4";
        leftLabels[3] = "4.2";
        leftLabels[4] = "5";
        leftLabels[5] = "5.2";
        rightLabels[0] = "1";
        rightLabels[1] = "1.2";
        rightLabels[2] = "2";
        rightLabels[3] = "2.2";
        rightLabels[4] = "6";
        rightLabels[5] = "6.2";

        // Road bounds end above UI frame 17 at the bottom.
        roadBounds = new Rect(roadX, 0, laneWidth * 3, 149 - GameCanvas.uiAtlas.frames[17].height);
        hudIcons = new int[3];
        hudIcons[0] = 18;
        hudIcons[1] = 19;
        hudIcons[2] = 20;
        // First screen of decorations; state 2 extends them over the track.
        buildDecorations(149);
        // currentTime must be set before enterState, which stamps the state's entry time with it.
        currentTime = time;
        enterState(0, 1);
        game.setProgress(100);
    }

    /**
     * Repeats stripe frame 13 downward from y, clipped to the given rectangle.
     */
    private static void drawStripes(Graphics graphics, int x, int y, int width, int height)
    {
        for(int row = y; row < y + height; row += roadTileHeight)
            AnimationManager.drawFrameClipped(graphics, atlas, 13, x, row, x, y, width, height);

    }

    /**
     * Advances the game to time and returns true once the finished game has submitted its score
     * and unloaded. In the race it runs the car-mode logic, integrates vertical motion, then
     * moves, recycles and collides traffic lane by lane, and finally applies a crash and the
     * timeout.
     */
    final boolean update(long time)
    {
        currentTime = time;
        boolean finished = false;
        switch(states[0])
        {
        default:
            break;

        case 3: // '\003'
            if(introFinished)
                enterState(0, 4);
            break;

        case 4: // '\004'
            if(!racing)
            {
                enterState(0, 5);
                break;
            }
            // The race clock restarts at the first racing update, so time before it does not
            // count.
            if(!startedTimer)
            {
                startTime = currentTime;
                startedTimer = true;
            }
            // Four ints per obstacle and three lanes.
            int perLane = obstacles.length / 12;
            boolean crashed = false;
            int nextMode = -1;
            switch(carState)
            {
            case 3: // '\003'
            case 4: // '\004'
                boolean movingLeft = carState == 3;
                // Traffic in the target lane beside the car's span turns the slide into a side
                // crash back towards the current lane; crashed is cleared so the crash-ahead path
                // below does not fire too.
                if(crashed = hasCollision(obstacles, obstacleRanges, perLane))
                {
                    targetX = roadX + lane * laneWidth + laneWidth / 2;
                    setCarMode(movingLeft ? 6 : 7);
                    crashed = false;
                    score -= 22;
                    break;
                }
                // targetX holds the x from the slide's start, so carX moves linearly: at
                // slideSpeed 60, after 500 ms it is 30 units along.
                carX = (int)(targetX + ((currentTime - lastTime) * slideSpeed) / 1000L);
                // Clamps to the outer lane centres and ends the slide.
                if(carX < roadX + laneWidth / 2)
                {
                    carX = roadX + laneWidth / 2;
                    nextMode = 0;
                } else
                if(carX > (roadX + 3 * laneWidth) - laneWidth / 2)
                {
                    carX = (roadX + 3 * laneWidth) - laneWidth / 2;
                    nextMode = 0;
                }
                int laneCenter = roadX + targetLane * laneWidth + laneWidth / 2;
                // Still sliding towards the target lane
                if(Math.abs(laneCenter - carX) >= 1 && (!movingLeft || carX >= laneCenter) && (movingLeft || carX <= laneCenter))
                    break;
                // Lane centre reached: stop here unless lastKey is still 52 or 54, in which case
                // keep sliding into the next lane if there is one.
                if(lastKey != 52 && lastKey != 54)
                {
                    carX = laneCenter;
                    nextMode = 0;
                    break;
                }
                int mode;
                if(!movingLeft)
                {
                    if(targetLane != 2)
                    {
                        lane++;
                        targetLane++;
                        mode = 4;
                    } else
                    {
                        carX = laneCenter;
                        mode = 0;
                    }
                } else
                if(targetLane > 0)
                {
                    lane--;
                    targetLane--;
                    mode = 3;
                } else
                {
                    carX = laneCenter;
                    mode = 0;
                }
                nextMode = mode;
                // Continuing into another lane repeats the side check against the new target lane.
                if(carState != 0 && nextMode != 0)
                {
                    if(crashed = hasCollision(obstacles, obstacleRanges, perLane))
                    {
                        targetX = roadX + lane * laneWidth + laneWidth / 2;
                        nextMode = movingLeft ? 6 : 7;
                        score -= 22;
                        crashed = false;
                    }
                }
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                // Crash modes end after 1000 ms; after 350 ms, while carX still equals targetX,
                // the car is set to its lane centre.
                if(currentTime - phaseStart > 1000L)
                    setCarMode(0);
                if(currentTime - phaseStart > 350L && carX == targetX)
                    carX = roadX + lane * laneWidth + laneWidth / 2;
                break;
            }

            // Vertical motion from the snapshot: y = v t + a t² / 2 with t in ms. With savedSpeed
            // 100, acceleration 200 and t 500, cameraY gains 50 + 25 = 75 and speed becomes 200.
            int elapsed = (int)(currentTime - lastTime);
            cameraY = startY + (savedSpeed * elapsed) / 1000 + ((verticalAcceleration * elapsed) / 2 * elapsed) / 1000000;
            speed = savedSpeed + (verticalAcceleration * elapsed) / 1000;
            // At a limit, acceleration stops and a new snapshot starts; speed is not clamped down,
            // so it can pass maxSpeed by one frame's gain.
            if(speed >= maxSpeed && verticalAcceleration > 0 || speed <= minSpeed && verticalAcceleration < 0)
            {
                verticalAcceleration = 0;
                saveMotion();
            }
            // The mode change waits until after the motion update, so setCarMode snapshots the new
            // position.
            if(nextMode != -1)
                setCarMode(nextMode);
            updateCarRect(cameraY);
            int top = cameraY + Layout.boardHeight;
            // Lanes the car occupies: one lane, or both lanes of a slide.
            int fromLane = lane == targetLane ? lane : Math.min(lane, targetLane);
            int toLane = lane == targetLane ? lane : Math.max(lane, targetLane);
            for(int laneIndex = 0; laneIndex < 3; laneIndex++)
            {
                boolean foundFirst = false;
                // Walks each lane from its highest index, the car furthest ahead, downward.
                int index = perLane - 1;
                int offset = (laneIndex + 1) * perLane * 4 - 4;
                while(index >= 0)
                {
                    // Current y is start y plus the distance covered at the lane's speed since the
                    // race began.
                    obstacles[offset + 2] = (int)(obstacles[offset + 1] + ((currentTime - stateTimes[0]) * laneSpeeds[laneIndex]) / 1000L);
                    // Cars wholly ahead of the car's front set the last index, so it ends at the
                    // lowest one ahead; the first car not ahead sets the first index. hasCollision
                    // then tests this pair around the player.
                    if(obstacles[offset + 2] - obstacles[offset + 3] > cameraY + carHalfHeight)
                    {
                        obstacleRanges[laneIndex * 2 + 1] = index;
                    } else
                    if(!foundFirst)
                    {
                        obstacleRanges[laneIndex * 2] = index;
                        foundFirst = true;
                    }
                    int obstacleLength = obstacles[offset + 3] + obstacles[offset + 3];
                    // Only cars within the last screen before trackEnd can be recycled; the others
                    // are tested for collisions.
                    if(obstacles[offset + 2] > trackEnd - 149)
                    {
                        int spacing = obstacles[offset + 2] - obstacles[offset - 4 + 2] >> 1;
                        // Obstacle left the track: recycle it behind the others
                        if(obstacles[offset + 2] - obstacleLength > trackEnd)
                        {
                            int frameType = obstacles[offset + 0];
                            int halfLength = obstacles[offset + 3];
                            // Shifts the lane's block up one slot, dropping the top entry, and
                            // puts the recycled car at index 0 below all others. index and offset
                            // move up so that, after the loop's decrement, the walk resumes with
                            // the entry that moved into this slot.
                            int base = laneIndex * perLane * 4;
                            System.arraycopy(obstacles, base, obstacles, base + 4, 4 * (perLane - 1));
                            index++;
                            offset += 4;
                            // The ranges follow the shifted entries.
                            obstacleRanges[laneIndex * 2]++;
                            obstacleRanges[laneIndex * 2 + 1]++;
                            obstacles[base + 0] = frameType;
                            obstacles[base + 3] = halfLength;
                            // Places it below the former lowest car by both half lengths, the
                            // spacing and a random part of the spacing.
                            obstacles[base + 1] = obstacles[base + 4 + 2] - halfLength;
                            obstacles[base + 1] -= obstacles[base + 4 + 3] + spacing + AnimationManager.random(spacing);
                            // Keeps it below the screen bottom so it does not appear on screen.
                            if(obstacles[base + 1] + obstacleLength > top - 149)
                                obstacles[base + 1] = top - 149 - obstacleLength;
                            // Stores a start y that lands on this position at the current time,
                            // because positions are rebuilt from start y every frame.
                            obstacles[base + 1] = (int)(obstacles[base + 1] - ((currentTime - stateTimes[0]) * laneSpeeds[laneIndex]) / 1000L);
                            obstacles[base + 2] = obstacles[base + 1];
                        }
                    } else
                    if(laneIndex >= fromLane && laneIndex <= toLane)
                    {
                        // Obstacle rectangle, one unit wider than the lane on each side.
                        Rect rect = new Rect(roadX + laneIndex * laneWidth - 1, obstacles[offset + 2] - obstacles[offset + 3], laneWidth + 2, obstacleLength);
                        if(AnimationManager.intersects(carBounds, rect))
                        {
                            // Traffic from behind: push it, and lower cars still behind cameraY,
                            // back by the overlap plus one so its front sits just behind the car,
                            // then stop this lane.
                            if(rect.y <= carBounds.y)
                            {
                                int overlap = (rect.y + rect.height) - carBounds.y + 1;
                                int position = (laneIndex * perLane + index) * 4;
                                for(int rest = index; rest >= 0 && obstacles[position + 2] < cameraY; rest--, position -= 4)
                                {
                                    obstacles[position + 1] -= overlap;
                                    obstacles[position + 2] -= overlap;
                                }

                                break;
                            }
                            // A car ahead hit while in a single lane is a crash; the camera moves
                            // back so the car's front sits one unit behind it.
                            if(fromLane == toLane)
                            {
                                crashed = true;
                                cameraY -= (carBounds.y + carBounds.height) - rect.y + 1;
                            }
                        }
                    }
                    index--;
                    offset -= 4;
                }
            }

            // Crash ahead costs 22 points.
            if(crashed)
            {
                setCarMode(5);
                score -= 22;
            }
            // Timeout ends the race; the next update moves to state 5.
            if(currentTime - startTime > duration)
                racing = false;
            break;

        case 6: // '\006'
            // Waits until the canvas reports the score can be taken, submits it, then unloads.
            if(GameCanvas.scoreReady)
            {
                GameCanvas.submitScore(score);
                finished = true;
            }
            break;
        }
        if(finished)
            unload();
        return finished;
    }

    /**
     * Tests the car's vertical span against the targetLane cars in that lane's range; the lane
     * already decides the horizontal overlap. Spans overlap when their union is shorter than their
     * sum: car 100..120 and obstacle 115..135 give 35 < 40, a hit; 120..140 gives 40, no hit.
     */
    private static boolean hasCollision(int data[], int ranges[], int perLane)
    {
        if(targetLane < 0 || targetLane >= 3)
            return false;
        boolean hit = false;
        for(int index = ranges[targetLane * 2]; index <= ranges[targetLane * 2 + 1]; index++)
        {
            int offset = (targetLane * perLane + index) * 4;
            Rect rect = new Rect(roadX + targetLane * laneWidth - 1, data[offset + 2] - data[offset + 3], laneWidth + 2, data[offset + 3] + data[offset + 3]);
            int bottom = Math.max(carBounds.y + carBounds.height, rect.y + rect.height);
            int top = Math.min(carBounds.y, rect.y);
            if(bottom - top < rect.height + carBounds.height)
                hit = true;
        }

        return hit;
    }

    /**
     * Sets the car mode and its speeds. It re-derives lane and targetLane from carX first, then
     * snapshots motion with saveMotion so update's formulas restart from now. Crash modes count
     * the crash, reset speed to the lane's traffic speed, play a sound and vibrate.
     */
    private static void setCarMode(int mode)
    {
        lane = targetLane = (carX - roadX) / laneWidth;
        switch(mode)
        {
        case 0: // '\0'
            slideSpeed = 0;
            verticalAcceleration = 0;
            break;

        case 1: // '\001'
            verticalAcceleration = acceleration;
            slideSpeed = 0;
            break;

        case 2: // '\002'
            // Slowing only applies above minSpeed.
            verticalAcceleration = speed > minSpeed ? -acceleration : 0;
            slideSpeed = 0;
            break;

        case 3: // '\003'
            // The slide speed is laneChangeSpeed, which saveMotion derives from the current speed.
            // carX is nudged by carShift at once.
            slideSpeed = -laneChangeSpeed;
            targetLane = lane - 1;
            carX -= carShift;
            verticalAcceleration = 0;
            break;

        case 4: // '\004'
            slideSpeed = laneChangeSpeed;
            targetLane = lane + 1;
            carX += carShift;
            verticalAcceleration = 0;
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            speed = laneSpeeds[getLane()];
            slideSpeed = 0;
            verticalAcceleration = -acceleration;
            crashCount++;
            Sfx.play(4);
            SummerHot.vibrate(150);
            break;
        }
        // Any slowdown, from slowing or a crash, starts car animation 6.
        if(verticalAcceleration < 0)
            AnimationManager.startAnimation("6", "anim_car2.anm2", currentTime);
        saveMotion();
        carState = mode;
        phaseStart = currentTime;
        updateCarRect(cameraY);
    }

    /**
     * Snapshot of position, speed and time that update integrates from; speed is raised to
     * minSpeed first.
     */
    private static void saveMotion()
    {
        if(speed < minSpeed)
            speed = minSpeed;
        targetX = carX;
        startY = cameraY;
        savedSpeed = speed;
        lastTime = currentTime;
        // laneChangeSpeed is the lateral speed for the next lane change.
        laneChangeSpeed = AnimationManager.scale(speed, 75);
    }

    /**
     * Collision rectangle for the current mode at world y; a slide covers both lanes involved,
     * starting from the left one. Unknown modes leave carBounds unchanged.
     */
    private static void updateCarRect(int y)
    {
        Rect rect = null;
        switch(carState)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            rect = new Rect(carX - carHalfWidth, y - carHalfHeight, carWidth, carHeight);
            break;

        case 3: // '\003'
            rect = new Rect(roadX + targetLane * laneWidth, y - carHalfHeight, laneWidth * 2, carHeight);
            break;

        case 4: // '\004'
            rect = new Rect(roadX + lane * laneWidth, y - carHalfHeight, laneWidth * 2, carHeight);
            break;

        default:
            return;
        }
        carBounds = rect;
    }

    /**
     * Releases track data, images and loaded resources. states becomes null, so enterState ignores
     * further calls, and update, paint, onKey and clearKey need loadGame again before they run.
     */
    static void unload()
    {
        clearTracks();
        laneSpeeds = null;
        states = null;
        stateTimes = null;
        AnimationManager.closeResource("gfx_picup.obj");
        AnimationManager.unloadAnimation("anim_girl2.anm2");
        AnimationManager.unloadAnimation("anim_car2.anm2");
        AnimationManager.unloadAnimation("anim_interface.anm2");
        images = null;
        carBounds = null;
        rightLabels = null;
        leftLabels = null;
        rightItems = null;
        leftItems = null;
        hudIcons = null;
        obstacleRanges = null;
        roadBounds = null;
        atlas = null;
        AnimationManager.collectGarbage();
    }

    /**
     * Draws the background, decorations and car, then traffic and items while racing, then the
     * gauge, timer and overlays for the current phase. Animations report whether they still play,
     * and paint stores that in introFinished and the hint flags, which update and later frames
     * read. Always returns false.
     */
    final boolean paint(Graphics graphics)
    {
        int top = cameraY + Layout.boardHeight;
        drawRoad(graphics, top);
        drawDecorations(graphics, top);
        drawPlayerCar(graphics, top);
        switch(states[0])
        {
        case 4: // '\004'
            if(racing)
            {
                drawCars(graphics, top);
                drawSideItems(graphics, top);
            }
            break;

        case 3: // '\003'
            introFinished = !AnimationManager.drawAnimation(graphics, "10", "pre.anm2", 64, 74, currentTime, -1L, false);
            break;
        }
        drawSpeedGauge(graphics);
        drawTimer(graphics, states[0], stateTimes[0], duration);
        AnimationManager.drawAnimation(graphics, "viz0", "anim_interface.anm2", 0, 141, currentTime, currentTime, true);
        switch(states[0])
        {
        case 1: // '\001'
            GameCanvas.drawDialog(graphics, 64, 74, currentTime);
            if(states[1] == 2)
                introFinished = !AnimationManager.drawAnimation(graphics, "viz_big", "anim_interface.anm2", 64, 74 - GameCanvas.dialogHeight / 2 + GameCanvas.dialogTextTop + (GameCanvas.dialogTextBottom - GameCanvas.dialogTextTop) / 2, currentTime, -1L, false);
            break;

        case 2: // '\002'
        case 5: // '\005'
            GameCanvas.drawDialog(graphics, 64, 74, currentTime);
            break;

        case 4: // '\004'
            // Counter of items still needed.
            AnimationManager.drawString(graphics, 0, 141 - AnimationManager.fontHeights[1], String.valueOf(targetCount - hitCount), 1);
            if(showHints)
            {
                if(heartVisible)
                    heartVisible = AnimationManager.drawAnimation(graphics, getLane() != 0 ? "hart_right" : "hart_left", "anim_interface.anm2", carX, top - cameraY, currentTime, -1L, false);
                if(hintVisible)
                    hintVisible = AnimationManager.drawAnimation(graphics, "viz", "anim_interface.anm2", 0, 141, currentTime, -1L, false);
                showHints = heartVisible || hintVisible;
            }
            break;
        }
        return false;
    }

    /**
     * Draws the gauge animation and, while racing, a needle from near (128, 132) whose angle
     * follows speed between minSpeed and maxSpeed. At full fill the angle is 90 and sine 1000, so
     * dy is gaugeHeight and dx clamps up to 1.
     */
    private static void drawSpeedGauge(Graphics graphics)
    {
        AnimationManager.drawAnimation(graphics, "speed", "anim_interface.anm2", 128, 132, currentTime, stateTimes[0], false);
        if(states[0] != 4)
            return;
        int fill = AnimationManager.percentOf(speed - minSpeed, maxSpeed - minSpeed);
        if(fill < 0)
            fill = 0;
        if(fill > 100)
            fill = 100;
        // Needle angle 0..90 degrees, sine and cosine scaled by 1000
        int sine = AnimationManager.sin(AnimationManager.scale(90, fill));
        if(sine > 1000)
            sine = 1000;
        int dy = (sine * gaugeHeight) / 1000;
        if(dy == 0)
            dy = 2;
        // Cosine from sine by Pythagoras, in the same scale of 1000.
        int cosine = AnimationManager.sqrt(1000000 - sine * sine);
        int dx = (cosine * gaugeHeight) / 1000;
        if(dx == 0)
            dx = 1;
        // Four neighbouring lines, dark blue outside and white inside, draw a thick needle.
        graphics.setColor(0x000080);
        graphics.drawLine(128 - 1, 132, 128 - dx, 132 - dy);
        graphics.setColor(0xffffff);
        graphics.drawLine(128 - 2, 132, 128 - dx, 132 - dy);
        graphics.drawLine(128 - 3, 132, 128 - dx, 132 - dy);
        graphics.setColor(0x000080);
        graphics.drawLine(128 - 4, 132, 128 - dx, 132 - dy);
    }

    /**
     * Draws items between the screen top and 74 below the bottom, and flags items ahead that the
     * car reaches within 2.5 s at its speed with a warning at the top of that side. For example,
     * 500 ahead at speed 250 is 2000 ms, so it warns.
     */
    private static void drawSideItems(Graphics graphics, int top)
    {
        int index;
        for(index = 0; index < leftItems.length; index += 3)
            if(leftItems[index + 0] < top && leftItems[index + 0] > (top - 149) - MESSAGE_HEIGHT)
            {
                drawItem(graphics, leftItems, index, top);
            } else
            if(leftItems[index + 0] > top && ((leftItems[index + 0] - top) * 1000) / speed < 2500)
                AnimationManager.drawAnimation(graphics, "znak2", "anim_interface.anm2", atlas.frames[14].width >> 1, 0, currentTime, stateTimes[0], true);

        for(index = 0; index < rightItems.length; index += 3)
            if(rightItems[index + 0] < top && rightItems[index + 0] > (top - 149) - MESSAGE_HEIGHT)
            {
                drawItem(graphics, rightItems, index, top);
            } else
            if(rightItems[index + 0] > top && ((rightItems[index + 0] - top) * 1000) / speed < 2500)
                AnimationManager.drawAnimation(graphics, "znak2", "anim_interface.anm2", rightEdge + (atlas.frames[14].width >> 1), 0, currentTime, stateTimes[0], true);

    }

    /**
     * Draws each lane's traffic that overlaps the screen, centred in the lane. Warning 7 shows at
     * the top of the lane when the car closes on a car ahead within 2 s: 100 ahead with speed 260
     * against lane speed 200 closes at 60, giving 1666 ms.
     */
    private static void drawCars(Graphics graphics, int top)
    {
        int perLane = obstacles.length / 12;
        for(int laneIndex = 0; laneIndex < 3; laneIndex++)
        {
            int centerX = roadX + laneIndex * laneWidth + laneWidth / 2;
            int offset = (laneIndex + 1) * perLane * 4 - 4;
            for(int index = perLane - 1; index >= 0; index--)
            {
                int frame = getCarFrame(obstacles[offset + 0]);
                Rect rect = atlas.frames[frame];
                int obstacleTop = obstacles[offset + 2] - obstacles[offset + 3];
                if(obstacles[offset + 2] - obstacles[offset + 3] < top && obstacles[offset + 2] + obstacles[offset + 3] / 2 > top - 149)
                    AnimationManager.drawFrame(graphics, atlas, frame, centerX - rect.width / 2, top - obstacles[offset + 2] - rect.height / 2);
                if(speed > laneSpeeds[laneIndex] && obstacleTop > top && ((obstacleTop - top) * 1000) / (speed - laneSpeeds[laneIndex]) < 2000)
                    AnimationManager.drawAnimation(graphics, "7", "anim_interface.anm2", centerX, 0, currentTime, stateTimes[0], true);
                offset -= 4;
            }

        }

    }

    /**
     * Tiles the pre-rendered road, lane stripes and verges down the screen, offset by top modulo
     * each image height so they scroll with the camera.
     */
    private static void drawRoad(Graphics graphics, int top)
    {
        int roadHeight = images[0].getHeight();
        int sideHeight = images[1].getHeight();
        // Copies start at remainder - 149 so the tiles scroll with top. Example: top 300 and
        // height 160 give remainder 140, so one copy at -9.
        int remainder = top % roadHeight;
        for(int y = remainder > 0 ? remainder - 149 : 0; y < 149; y += roadHeight)
            graphics.drawImage(images[0], roadX, y, Graphics.TOP | Graphics.LEFT);

        remainder = top % stripeHeight;
        for(int y = remainder > 0 ? remainder - 149 : 0; y < 149; y += stripeHeight)
        {
            // Stripes sit on the two inner lane borders.
            graphics.drawImage(images[3], roadX + laneWidth, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[3], roadX + 2 * laneWidth, y, Graphics.TOP | Graphics.LEFT);
        }

        remainder = top % sideHeight;
        for(int y = remainder > 0 ? remainder - 149 : 0; y < 149; y += sideHeight)
        {
            graphics.drawImage(images[1], 0, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[2], rightEdge, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws decorations between top - 149 and top, left ones at x 0 and right ones aligned to 128.
     * An entry below the screen advances that side's cursor so later frames skip it; the first
     * entry above the top ends that side.
     */
    private static void drawDecorations(Graphics graphics, int top)
    {
        boolean leftPending = true;
        boolean rightPending = true;
        int number = 0;
        // Both sides are walked with one index, so rightDecorations must be as long as
        // leftDecorations. The loop stops once both sides reach an entry above the screen top.
        for(int index = 0; index < leftDecorations.length && (leftPending || rightPending); index += 2)
        {
            if(leftDecorations[index + 0] != 0 && number > leftCursor)
            {
                int frame = getFrame(leftDecorations[index + 0], true);
                Rect rect = atlas.frames[frame];
                if(leftDecorations[index + 1] < top - 149)
                    leftCursor = number;
                else
                if(leftDecorations[index + 1] - rect.height > top)
                    leftPending = false;
                else
                    AnimationManager.drawFrame(graphics, atlas, frame, 0, top - leftDecorations[index + 1]);
            }
            if(rightDecorations[index + 0] != 0 && number > rightCursor)
            {
                int frame = getFrame(rightDecorations[index + 0], false);
                Rect rect = atlas.frames[frame];
                if(rightDecorations[index + 1] < top - 149)
                    rightCursor = number;
                else
                if(rightDecorations[index + 1] - rect.height > top)
                    rightPending = false;
                else
                    AnimationManager.drawFrame(graphics, atlas, frame, 128 - rect.width, top - rightDecorations[index + 1]);
            }
            number++;
        }

    }

    /**
     * Picks frame 1, or 2 and 3 for leftward and rightward slides and for the first 350 ms of the
     * matching side crash, then draws the car at screen y top - cameraY.
     */
    private static void drawPlayerCar(Graphics graphics, int top)
    {
        int frame = 1;
        switch(carState)
        {
        case 3: // '\003'
            frame = 2;
            break;

        case 4: // '\004'
            frame = 3;
            break;

        case 6: // '\006'
            if(currentTime - phaseStart < 350L)
                frame = 2;
            break;

        case 7: // '\007'
            if(currentTime - phaseStart < 350L)
                frame = 3;
            break;
        }
        switch(carState)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            // While racing, the normal modes use animations instead of frames; outside the race
            // the frame is drawn at Layout.boardHeight.
            if(states[0] == 4)
            {
                if(carState == 2 && verticalAcceleration < 0)
                    AnimationManager.drawAnimation(graphics, "6", "anim_car2.anm2", carX, top - cameraY, currentTime, -1L, false);
                AnimationManager.drawAnimation(graphics, "1", "anim_car2.anm2", carX, top - cameraY, currentTime, startTime, true);
            } else
            {
                AnimationManager.drawFrame(graphics, atlas, frame, carX - carHalfWidth, Layout.boardHeight - carHalfHeight);
            }
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            // Blink after a crash
            int phase = (int)((currentTime - phaseStart) % 500L);
            // Mode 5 shows in the second half of each 500 ms, side crashes in the first half.
            if(carState == 5 && phase > 250 || carState != 5 && phase < 250)
                AnimationManager.drawFrame(graphics, atlas, frame, carX - carHalfWidth, top - cameraY - carHalfHeight);
            break;

        // Slide modes draw their tilted frame.
        default:
            AnimationManager.drawFrame(graphics, atlas, frame, carX - carHalfWidth, top - cameraY - carHalfHeight);
            break;
        }
    }

    /**
     * Passes the phase start and the total to the canvas timer, flagging whether the race is
     * running.
     */
    private static void drawTimer(Graphics graphics, int state, long since, long total)
    {
        switch(state)
        {
        case 3: // '\003'
            GameCanvas.drawTimer(graphics, since, total, state == 4);
            break;

        default:
            GameCanvas.drawTimer(graphics, since, total, state == 4);
            break;
        }
    }

    /**
     * Draws one side item at the road's edge on its side, with the label animation for its
     * collected state, started at its time entry. Label 1 on the left, collected, uses
     * leftLabels[3]. While the item is ahead of the car, a 5 blinks beside it outside the road,
     * 250 ms on and 250 off.
     */
    private static void drawItem(Graphics graphics, int items[], int index, int top)
    {
        int x = 0;
        String name = null;
        String labels[] = null;
        boolean left = items == leftItems;
        long since = 0L;
        if(left)
        {
            labels = leftLabels;
            since = leftTimes[index / 3];
            x = roadBounds.x;
        } else
        {
            labels = rightLabels;
            since = rightTimes[index / 3];
            x = roadBounds.x + roadBounds.width;
        }
        switch(items[index + 1])
        {
        case 0: // '\0'
            name = labels[items[index + 2] * 2];
            break;

        case 1: // '\001'
            name = labels[items[index + 2] * 2 + 1];
            break;
        }
        AnimationManager.drawAnimation(graphics, name, "anim_girl2.anm2", x, top - items[index + 0], currentTime, since, true);
        if(items[index + 0] > cameraY && currentTime % 500L < 250L)
        {
            int width = AnimationManager.stringWidth("5", 1);
            AnimationManager.drawString(graphics, x + (left ? -width : width), (top - items[index + 0]) - AnimationManager.fontHeights[1], "5", 1);
        }
    }

    /**
     * Routes a key by phase after storing it in lastKey: 21 or 53 confirm, and 50 and 56 scroll or
     * toggle. In the race, 50, 56, 52 and 54 speed up, slow down and change lane left or right; 53
     * or 8 collect, 49 re-snapshots motion and 21 opens the menu.
     */
    static void onKey(int key)
    {
        lastKey = key;
        switch(states[0])
        {
        case 1: // '\001'
            switch(states[1])
            {
            // The first confirm moves to sub-phase 2; the second, below, moves to state 2.
            case 1: // '\001'
                switch(key)
                {
                case 21: // '\025'
                case 53: // '5'
                    enterState(1, 2);
                    return;
                }
                break;

            case 2: // '\002'
                switch(key)
                {
                case 21: // '\025'
                case 53: // '5'
                    enterState(0, 2);
                    return;
                }
                break;
            }
            switch(key)
            {
            case 50: // '2'
                GameCanvas.scroll(-1);
                return;

            case 56: // '8'
                GameCanvas.scroll(1);
                return;
            }
            break;

        case 2: // '\002'
            switch(lastKey)
            {
            case 21: // '\025'
            case 53: // '5'
                // Confirm waits until the dialog reports ready.
                if(!GameCanvas.dialogReady)
                return;
                enterState(0, 3);
                return;

            case 50: // '2'
                GameCanvas.scroll(-1);
                return;

            case 56: // '8'
                GameCanvas.scroll(1);
                return;
            }
            break;

        case 3: // '\003'
            switch(key)
            {
            case 21: // '\025'
            case 53: // '5'
                // Confirm skips the pre-race animation.
                enterState(0, 4);
                break;
            }
            break;

        case 4: // '\004'
            if(!racing)
                break;
            switch(key)
            {
            default:
                break;

            case 21: // '\025'
                game.menu = new Menu(game);
                game.menu.open((byte)7);
                break;

            case 49: // '1'
                saveMotion();
                break;

            // Speed changes are ignored while sliding or crashed.
            case 50: // '2'
                switch(carState)
                {
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    break;

                default:
                    setCarMode(1);
                    break;
                }
                break;

            case 52: // '4'
                // A slide starts only from cruising and not out of the outer lane.
                if(carState == 0 && getLane() > 0)
                    setCarMode(3);
                break;

            case 54: // '6'
                if(carState == 0 && getLane() < 2)
                    setCarMode(4);
                break;

            case 56: // '8'
                switch(carState)
                {
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    break;

                default:
                    setCarMode(2);
                    break;
                }
                break;

            case 8: // '\b'
            case 53: // '5'
                switch(carState)
                {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                    collectItem();
                    break;
                }
                break;
            }
            break;

        case 5: // '\005'
            switch(key)
            {
            case 50: // '2'
            case 56: // '8'
                GameCanvas.retrySelected = !GameCanvas.retrySelected;
                return;

            case 21: // '\025'
            case 53: // '5'
                if(!GameCanvas.dialogReady)
                return;
                // Retry after a loss goes to state 2, which generates a fresh track; otherwise the
                // game finishes.
                if(!won)
                {
                    if(GameCanvas.retrySelected)
                        enterState(0, 2);
                    else
                        enterState(0, 6);
                } else
                {
                    enterState(0, 6);
                }
                break;
            }
            break;
        }
    }

    /**
     * Only the outer lanes reach items: lane 0 the left ones, lane 2 the right ones. Items within
     * carHalfHeight of cameraY count, so cameraY 500 and half height 10 give a window of 490 to
     * 510. The first uncollected one is marked, scores 45, starts the hints and may win the race;
     * items rise with index, so the scan stops past the window.
     */
    private static void collectItem()
    {
        int currentLane = getLane();
        int items[] = null;
        long times[] = null;
        if(currentLane == 0)
        {
            items = leftItems;
            times = leftTimes;
        } else
        if(currentLane == 2)
        {
            items = rightItems;
            times = rightTimes;
        }
        if(items == null)
            return;
        for(int index = 0; index < items.length; index += 3)
        {
            if(items[index + 0] <= cameraY + carHalfHeight && items[index + 0] >= cameraY - carHalfHeight)
            {
                if(items[index + 1] != 1)
                {
                    items[index + 1] = 1;
                    times[index / 3] = currentTime;
                    score += 45;
                    showHints();
                    hitCount++;
                    if(hitCount == targetCount)
                    {
                        won = true;
                        racing = false;
                    }
                    Sfx.play(5);
                    return;
                }
                continue;
            }
            if(items[index + 0] > cameraY + carHalfHeight)
                break;
        }

    }

    /**
     * Restarts the four hint animations; paint shows them until each ends.
     */
    private static void showHints()
    {
        showHints = true;
        heartVisible = true;
        hintVisible = true;
        AnimationManager.startAnimation("viz", "anim_interface.anm2", currentTime);
        AnimationManager.startAnimation("viz0", "anim_interface.anm2", currentTime);
        AnimationManager.startAnimation("hart_left", "anim_interface.anm2", currentTime);
        AnimationManager.startAnimation("hart_right", "anim_interface.anm2", currentTime);
    }

    /**
     * Lane from carX by integer division: roadX + 1.5 lane widths gives 1.
     */
    private static int getLane()
    {
        return (carX - roadX) / laneWidth;
    }

    /**
     * In the race, ends speeding up or slowing by returning to mode 0; it also clears lastKey, so
     * a slide stops at the next lane centre.
     */
    static void clearKey()
    {
        switch(states[0])
        {
        case 4: // '\004'
            switch(carState)
            {
            case 1: // '\001'
            case 2: // '\002'
                setCarMode(0);
                break;
            }

            // fall through

        default:
            lastKey = 0;
            break;
        }
        lastKey = 0;
    }

    /**
     * Atlas frame for a decoration type 1 to 6 on the given side; -1 for any other type.
     */
    private static int getFrame(int type, boolean left)
    {
        switch(type)
        {
        case 1: // '\001'
            return left ? 11 : 10;

        case 2: // '\002'
            return left ? 9 : 8;

        case 3: // '\003'
            return left ? 17 : 15;

        case 4: // '\004'
            return left ? 22 : 21;

        case 5: // '\005'
            return left ? 24 : 23;

        case 6: // '\006'
            return left ? 26 : 25;
        }
        return -1;
    }

    /**
     * Atlas frames 4 to 7 for traffic types 1 to 4; -1 for any other type.
     */
    private static int getCarFrame(int type)
    {
        switch(type)
        {
        case 1: // '\001'
            return 4;

        case 2: // '\002'
            return 5;

        case 3: // '\003'
            return 6;

        case 4: // '\004'
            return 7;
        }
        return -1;
    }

    /**
     * Builds a track for time ms. The end is the distance covered at maxSpeed plus one screen.
     * Each lane gets a speed and perLane cars stacked downward from one screen before the end, and
     * both sides get items. Time 40000 with maxSpeed 200 gives trackEnd 8000 + 149 = 8149.
     */
    private static void generateTrack(int time, int itemCount, int perLane)
    {
        RaceGame.trackEnd = ((time * maxSpeed) / 1000) + 149;
        obstacles = new int[3 * perLane * 4];
        // Neighbouring lanes must differ in speed by at least minDifference. The retry passes a
        // direction chosen by which side of trafficSpeed the previous lane is on.
        int minDifference = AnimationManager.scale(trafficSpeed, 25);
        for(int laneIndex = 0; laneIndex < 3; laneIndex++)
        {
            laneSpeeds[laneIndex] = AnimationManager.randomSpread(trafficSpeed, 25, 0);
            if(laneIndex != 0)
            {
                while(Math.abs(laneSpeeds[laneIndex] - laneSpeeds[laneIndex - 1]) < minDifference)
                    if(laneSpeeds[laneIndex - 1] < trafficSpeed)
                        laneSpeeds[laneIndex] = AnimationManager.randomSpread(trafficSpeed, 25, 1);
                    else
                        laneSpeeds[laneIndex] = AnimationManager.randomSpread(trafficSpeed, 25, -1);
            }
            // Cars are placed top down, each half the average remaining spacing plus a random part
            // below the last. At y 8000 with 15 left, gap is 266, so the next y is 8000 - 266
            // minus random(266).
            int y = RaceGame.trackEnd - 149;
            // Dividing by one more than the count leaves room below the lowest car.
            int remaining = perLane + 1;
            int base = laneIndex * perLane * 4;
            for(int index = perLane - 1; index >= 0; index--)
            {
                int offset = base + index * 4;
                int gap = y / remaining >> 1;
                remaining--;
                obstacles[offset + 0] = 1 + AnimationManager.random(4);
                Rect rect = atlas.frames[getCarFrame(obstacles[offset + 0])];
                // Half length comes from the frame height, so hit tests match the drawn car.
                obstacles[offset + 3] = rect.height >> 1;
                obstacles[offset + 1] = y - gap - AnimationManager.random(gap);
                y = obstacles[offset + 1];
                obstacles[offset + 2] = obstacles[offset + 1];
            }

        }

        leftItems = new int[itemCount * 3];
        rightItems = new int[itemCount * 3];
        leftTimes = new long[itemCount];
        rightTimes = new long[itemCount];
        int remaining = itemCount;
        // Left items start two screens before the end and right items at the end, so the two sides
        // are spaced differently.
        int y = RaceGame.trackEnd - 298;
        for(int index = itemCount - 1; index >= 0; index--)
        {
            int offset = index * 3;
            int gap = y / remaining >> 1;
            remaining--;
            // The label index picks a pair of names in leftLabels.
            leftItems[offset + 2] = AnimationManager.random(3);
            leftItems[offset + 0] = y - gap - AnimationManager.random(gap);
            leftItems[offset + 1] = 0;
            y = leftItems[offset + 0];
            leftTimes[index] = currentTime;
        }

        remaining = itemCount + 1;
        y = RaceGame.trackEnd;
        for(int index = itemCount - 1; index >= 0; index--)
        {
            int offset = index * 3;
            int gap = y / remaining >> 1;
            remaining--;
            rightItems[offset + 2] = AnimationManager.random(3);
            rightItems[offset + 0] = y - gap - AnimationManager.random(gap);
            rightItems[offset + 1] = 0;
            y = rightItems[offset + 0];
            rightTimes[index] = currentTime;
        }

    }

    /**
     * Drops the per-track arrays; decorations go too, so the next buildDecorations places all of
     * them anew.
     */
    private static void clearTracks()
    {
        obstacles = null;
        leftItems = null;
        rightItems = null;
        rightTimes = null;
        leftTimes = null;
        rightDecorations = null;
        leftDecorations = null;
    }
}
