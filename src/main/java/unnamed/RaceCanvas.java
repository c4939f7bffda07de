/*
 * Runs a horse-racing game as a state machine on one canvas. The constructor loads the saved
 * scores, enters the splash state and starts a thread. Each pass of that thread's loop, paced to
 * about 50 ms, latches key presses into keyStates, handles them by the current state, calls
 * update() for per-state logic, then repaints and waits for paint() to finish. Most screen
 * switches go through changeState(), which frees cached images the new screen does not draw and
 * loads the ones it needs. The race itself runs through Player2, Enemy, Actor and Ground objects
 * created in initGame(); drawGame() paints them along with a minimap, score and clock. Most fields
 * are static, so this state is shared by every instance.
 */
package unnamed;

import horse.MIDlet1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

/**
 * RaceCanvas — the main game canvas and game loop for the horse-racing game.
 *
 * <p>Manages all state transitions, rendering, input, and the race logic.</p>
 */
public final class RaceCanvas extends Canvas implements Runnable {

    // ═══════════════════════════════════════════════════════════════════════
    // 状态常量 — 状态机使用的命名状态 ID
    // ═══════════════════════════════════════════════════════════════════════
    private static final int STATE_SPLASH        = 0;   // 闪屏/开场画面
    /**
     * These IDs are compared against the static field state. run() also sets state to -1, which is
     * not in this list, to end its loop and quit the MIDlet.
     */
    private static final int STATE_PRESS_START   = 1;   // “按任意键开始”提示
    private static final int STATE_MAIN_MENU     = 2;   // 主菜单
    private static final int STATE_GAME          = 3;   // 赛马行动中
    private static final int STATE_LOADING       = 4;   // 加载画面
    private static final int STATE_HELP          = 5;   // 帮助说明
    private static final int STATE_ABOUT         = 6;   // 关于游戏
    private static final int STATE_OPTIONS       = 7;   // 音量设置
    private static final int STATE_EXIT_CONFIRM  = 9;   // 退出 / 回主菜单确认
    private static final int STATE_GAME_MENU     = 10;  // 游戏中弹出菜单
    private static final int STATE_COUNTDOWN     = 11;  // 开赛倒数
    private static final int STATE_PAUSED        = 12;  // 暂停（切到后台后）
    private static final int STATE_FINISH        = 13;  // 终点动画，结束后进入结算
    private static final int STATE_HIGH_SCORES   = 14;  // 记录榜
    private static final int STATE_GAME_OVER     = 15;  // 结算界面
    private static final int STATE_DIALOGUE      = 16;  // 对白界面
    private static final int STATE_ITEM_MENU     = 17;  // 赛事选择菜单
    /**
     * Unlike the other IDs this one is package-visible, so other classes in the package can refer
     * to it.
     */
    static final int STATE_MORE          = 18;  // 更多游戏（访问游戏频道）

    // ═══════════════════════════════════════════════════════════════════════
    // 图像缓存数组 — 按状态懒加载图片
    // ═══════════════════════════════════════════════════════════════════════
    private static int[]        keyStates       = new int[4];
    /**
     * Read by the input switch in run(), by update() and by paint(). changeState() writes it, and
     * so do a few direct assignments that resume a screen without reloading anything.
     */
    private static int          state;
    private static Image        backImage;
    private static Image        textImage;
    private static Image        listImage;
    private static Image        moreImage;
    /**
     * Press-start pictures as paint() uses them: 0 and 1 alternate as the background, 2 is fixed,
     * and 3 is the blinking prompt.
     */
    private static Image[]      anykeyImages    = new Image[4];
    private static Image[]      buttonImages    = new Image[3];
    private static Image[]      mainMenuImages  = new Image[3];
    private static Image[]      itemImages      = new Image[4];
    private static Image[]      optionImages    = new Image[2];
    /**
     * Filled by initGame(). As drawGame() uses them: 0 is the bar, 1 an icon, 2 the clock digits,
     * 3 and 4 the player's and rivals' minimap markers, 5 the score digits, and 6 the image drawn
     * beside the clock.
     */
    private static Image[]      statusImages    = new Image[7];
           /**
            * Loading-screen pictures: 0 is the bar frame, 1 a marker that follows slideX, and 2
            * the fill, revealed by a clip that ends at slideX.
            */
           static Image[]       loadImages      = new Image[3];
    private static Image[]      gameMenuImages  = new Image[4];
    /**
     * Slot numbers match the file names game/g0 to game/g11. changeState() loads slots 3 to 7 for
     * the countdown and slots 0, 1, 2 and 8 to 10 for the result screen, and clears each group
     * when another state is entered. Slot 11, the event title strip, belongs to neither group, so
     * it stays loaded through the race for drawGame().
     */
    private static Image[]      gameImages       = new Image[12];
    /**
     * The only font used here, both for drawing text and for measuring the help and dialogue line
     * wraps.
     */
    private static Font         font             = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // ── 游戏中的精灵实体 ───────────────────────────────────────
    static Player2              horse  = new Player2();
    /**
     * Both rivals are created in initGame(). update() and drawGame() dereference both without a
     * null check, so initGame() has to have run before either of them reaches race code.
     */
    private static Enemy[]      rivals = new Enemy[2];
    /**
     * Six hurdles, created in initGame(). They are updated every race frame and drawn only while
     * alive.
     */
    static Actor[]     hurdles  = new Actor[6];

    // ═══════════════════════════════════════════════════════════════════════
    // 资源加载
    // ═══════════════════════════════════════════════════════════════════════
    private RandomUtil loader = new RandomUtil(this);

    // ═══════════════════════════════════════════════════════════════════════
    // Splash — 开场画面
    // ═══════════════════════════════════════════════════════════════════════
    private Splash splash = new Splash();

    // ═══════════════════════════════════════════════════════════════════════
    // 全局运行变量
    // ═══════════════════════════════════════════════════════════════════════
    private static int      frameCounter;                      // 状态内帧数 — 驱动闪烁效果
    /**
     * Holds the state that changeState() left; changeState() also returns it.
     */
    private static int      previousState;                      // 切换前的状态
    /**
     * While true, paint() draws drawTransition() over the screen. changeState() resets it to
     * false, and in the shown code only drawTransition() sets it back to true, at its midpoint.
     */
    private static boolean  transitioning;                       // 状态过渡动画进行中
    /**
     * The state that drawTransition() switches to once the screen is fully covered. changeState()
     * sets it to the state being entered.
     */
    private static int      targetState;                         // 过渡完成后的目标状态
    /**
     * keyPressed() ignores keys while this is false. The transition styles clear it while they
     * cover the screen, and paint() sets it again on any frame with no transition running.
     */
    private static boolean  inputEnabled = true;                  // 输入锁门（过渡动画期间禁用）
    /**
     * The event picked on the item menu, 0 to 4. It chooses the title-strip row and the minimap
     * divisor in drawGame().
     */
    static         int      selectedItem;                        // 当前选中的赛事 (0-4)
    /**
     * Main menu row, 0 to 6. run() maps each row to a target state when a confirm action arrives.
     */
    private static int      menuCursor;                           // 主菜单当前选中项 (0-6)
    /**
     * Passed to RandomUtil.splitText() in STATE_HELP with '@' as the separator character.
     */
    private static String   introText = "游戏简介：" +
        "@本作品是一款运动类的竞速赛马游戏作品,游戏总共分为两大项目，五组不同距离的赛事。游戏赛道中每隔一段距离，便会出现一个障碍栏杆，玩家要控制赛马加速的同时越过这些栏杆一直达到终点以取得最后的胜利，游戏玩法简单，操作容易，轻松上手，同时带给您竞速游戏独有的速度感与激情，一场场精彩的比赛等待您的参与。" +
        "@操作说明：@上下方向键与数字2、8健：选择游戏菜单项目。中心键与数字5键：确定进入菜单内容。游戏中，点击数字健6或右方向键进行加速，当遇到栏杆时按数字键2或上方向键起跳越过栏杆。游戏进行中，按右软键弹出菜单，弹出菜单后右软键关闭菜单返回游戏。";
    /**
     * Used with helpLines.length in changeState() to compute maxPageIndex, and by drawHelp() to
     * pick the slice of lines to show.
     */
    private static byte     rowsPerPage = 8;                     // 帮助文本分页：每页行数
    /**
     * The last valid help page. The help key handler in run() clamps pageIndex to the range 0 to
     * this value.
     */
    private static int      maxPageIndex;                         // 帮助文本分页：最后一页页码
    private static int      pageIndex;                            // 帮助文本分页：当前页码
    /**
     * Besides setting the wrap width, this centres the help text: x = (240 - 200) / 2 + 3 = 23.
     */
    private static short    lineWidth = 200;                      // 帮助文本自动换行宽度（px）
    private static String[] helpLines;                            // 已分行的帮助文字
    /**
     * drawAbout() draws these one per row, centred, with one extra pixel between rows.
     */
    private static String[] aboutLines = {"星辰示例工作室", "游戏开发组",
        "电话：00000000", "邮箱：", "contact@studio.example"}; // 关于页面文字
    /**
     * In-game menu row, 0 to 3. run() maps the rows to resume, options, help and the
     * return-to-menu confirm.
     */
    private        int      gameMenuCursor;                       // 游戏中弹出菜单当前选中项
    /**
     * Set when the in-game menu opens and cleared on the main menu. The back key in help and
     * options reads it to choose between the in-game menu and the main menu.
     */
    private        boolean  fromGameMenu;                         // 是否从游戏中弹出菜单打开的帮助/设置
    /**
     * Counts frames once either goal flag is set. Past 40, which is about two seconds at 50 ms a
     * frame, update() enters the result screen.
     */
    private        int      finishTimer = 0;                      // 有马到达终点后等待进入结算的计时
    /**
     * Reset to 0 when loading starts, and ranked into scores when the result screen is entered.
     */
    int                     score = 0;                            // 本局得分
    /**
     * Set by hideNotify(). A key press on the pause screen restores this state directly.
     */
    private static int      savedState;                           // 暂停前的游戏状态
    /**
     * Chooses what the confirm screen asks. Entering STATE_GAME sets it to 1, and entering the
     * main menu sets it back to 0.
     */
    private static int      menuMode = 0;                         // 确认页模式：0=退出游戏，1=回主菜单
    /**
     * Second step of the quit flow. Once a quit is confirmed it switches both drawConfirm() and
     * the confirm handler in run() to the channel page.
     */
    private static boolean  showMore;                             // 退出前显示“更多游戏”页
    /**
     * update() cycles this through 0 to 9: it increments while the value is 8 or less and resets
     * at 9. paint() shows background 1 for values 0 to 4 and background 0 for values 5 to 9.
     */
    private        int      decorPhase = 0;                       // “按任意键”画面的闪烁计数
    private static int      textY = 60;                           // 标题文字条的 Y 坐标
    /**
     * Kept in ascending order by the insertion in changeState(STATE_GAME_OVER): index 3 holds the
     * best score and is listed first on the record screen.
     */
    private static int[]    scores       = new int[4];             // 记录榜分数 [0=最低, 1, 2, 3=最高]

    // ═══════════════════════════════════════════════════════════════════════
    // 倒数与动画相关
    // ═══════════════════════════════════════════════════════════════════════
    private        int      waitCounter = 0;                      // 通用延迟计时器（等待 100 帧后开始倒数）
    /**
     * Selects which countdown picture, gameImages[4 + countdownIndex], is shrinking. update()
     * starts the race once this reaches 3.
     */
    private static int      countdownIndex;                       // 倒数图片索引
    /**
     * Reset to the picture's size on each countdown entry, then reduced by 1 per frame after the
     * wait. At 14 the next picture takes over.
     */
    private        int      imgWidth    = 0;                      // 倒数图片当前宽度（缩放过渡）
    private        int      imgHeight   = 0;                      // 倒数图片当前高度（缩放过渡）
    /**
     * Cycles 0 to 5, advanced once per drawGame() call. frameIndex / 3 selects marker frame 0 for
     * values 0 to 2 and frame 1 for values 3 to 5.
     */
    private        int      frameIndex  = 0;                      // 小地图跑动动画帧计数 (0-5)
    /**
     * Counts finish-animation frames in update(). It is reset when the result screen is entered.
     */
    private static int      finishTick;                           // 终点动画帧计数
    /**
     * Rises while a transition covers the screen and falls while it uncovers it. Depending on
     * transitionStyle it is a diameter, an angle, a bar width, a square size or a sweep position.
     */
    private        int      transitionStep;                         // 过渡动画步骤计数器
    /**
     * False while covering and true while uncovering. paint() resets it whenever no transition is
     * running.
     */
    private static boolean  transitionOut;                        // 为 true 表示正在执行退出过渡动画（步骤递减）
    /**
     * Drawn from RandomUtil.randomInRange(0, 5) on each key press that keyPressed() accepts.
     */
    private        int      transitionStyle;                         // 过渡动画类型

    // ═══════════════════════════════════════════════════════════════════════
    // 加载画面与存档
    // ═══════════════════════════════════════════════════════════════════════
    private static int              slideX;                               // 加载进度条的水平边缘坐标
    /**
     * Opened only by the constructor to read the scores. saveBookmark() opens its own handle.
     */
    private static RecordStore  store;                                // 记录榜存储

    // ═══════════════════════════════════════════════════════════════════════
    // 对白打字机效果
    // ═══════════════════════════════════════════════════════════════════════
    private static String   pendingText = "";                           // 剩余待显示对白
    /**
     * The current dialogue segment, with its numeric header removed. drawTypewriter() wraps it
     * into lines.
     */
    private static String   dialogText;                                // 当前显示的对白
    /**
     * drawTypewriter() sets this to 3 on every call. The dialogue key handler sets it to 0 between
     * segments.
     */
    private static int      linesPerPage;                                // 打字机：每页显示的行数
    private static int      pageNum;                                // 打字机：当前页码
    private static int      lineIndex = 0;                            // 打字机：当前字符所在的行索引
    private static int      charIndex = 0;                            // 打字机：当前字符列索引
    /**
     * Set by drawTypewriter() once every line of the current page has been shown. The dialogue key
     * handler turns the page only when this is set.
     */
    private static boolean  pageDone;                           // 打字机：当前页已全部显示
    /**
     * 0 means the current text still has to be wrapped. drawTypewriter() wraps it on its next call
     * and sets this to the line count; the dialogue handler resets it to 0 for the next segment.
     */
    private static int      lineCount;                                // 打字机：当前对白总行数
    /**
     * Holds at most 20 wrapped lines. The dialogue handler replaces it with a fresh array between
     * segments.
     */
    private static String[] lines   = new String[20];       // 打字机：分行文本缓冲区

    /**
     * 对白文字 — 在对白界面（STATE_DIALOGUE）中显示。
     */
    private String bodyText =
        "00：“毛球”是一只生活在城市中的小麻雀，但由于身体太胖了，所以飞行起来很困难，因此“毛球”一直都很苦恼。有一天它突然想到了一个减肥的好方法，让自己围绕着电线飞行，练习空中的躲闪能力，这样不紧能够达到减肥的目地又可以锻炼自己的反应速度，看看这次“毛球”的表现如何。";
    /**
     * update() cycles this from 0 to 5 while the dialogue screen is shown.
     */
    private int promptFrame = 0;                                  // 对白界面闪烁计数

    // ═══════════════════════════════════════════════════════════════════════
    // 构造器、状态机、资源加载
    // ═══════════════════════════════════════════════════════════════════════
    public RaceCanvas() {
      // Loads the score table, starts the music and sound effects, switches to full screen and
      // enters the splash state. The game thread starts last, after state and the splash
      // background are set.
      String recordStoreName = "record_dp"; //RMS 存放点的名字   
          try {   // 从RMS 中读取记录榜数据   
          // openRecordStore with createIfNecessary false throws when the store does not exist yet.
          // On a first launch the catch therefore leaves every score at 0.
          if (  ( store = RecordStore.openRecordStore(recordStoreName, false) ) != null ) {   
            // Record IDs start at 1, and saveBookmark() writes the same single record.
            byte[] input = store.getRecord(1); // 取出第一笔纪录，档案中只有一笔纪录   
  
            ByteArrayInputStream bais = new ByteArrayInputStream(input);   
            DataInputStream savedData = new DataInputStream(bais);   
            // Reads four ints, 16 bytes, in the same order saveBookmark() writes them, lowest
            // score first.
            scores[0]= savedData.readInt(); // 读取记录的数据   
            scores[1]= savedData.readInt();   
            scores[2]= savedData.readInt();  
            scores[3]= savedData.readInt();  
            bais.close(); // 记得关闭   
            savedData.close(); // 记得关闭   
            store.closeRecordStore( ); // 关闭该record   
          }   
        } catch (Exception e) {   
          System.err .println("LoadBookmark err---------" + e);   
        }   	
    	SoundPlayer.playGameMusic(0);	
    	SoundPlayer.loadSoundEffects();
    	
        // The layout code throughout draws at fixed coordinates within a 240 x 320 area, so it
        // relies on the canvas filling the screen.
        setFullScreenMode(true);
        changeState(STATE_SPLASH, false);
        // run() begins in STATE_SPLASH because changeState() has already been called on the line
        // above.
        new Thread(this).start();
    }

    /**
     * The blink timer shared by the menus, prompts, help arrow and in-game menu highlight. Each
     * caller tests the phase against half of its period.
     */
    private static int framePhase(int max) {
        // The result is frameCounter % max, a repeating ramp. For example,
        // framePhase(10) < 5 is true for five frames and false for the next five. max must be
        // non-zero. The wrap at 10000 keeps the counter bounded and, being a multiple of 10 and
        // 20, does not break those cycles.
        if (frameCounter > 10000) {
            frameCounter = 0;
        }
        return frameCounter % max;
    }

    // ── 状态机 ──────────────────────────────────────────────────────────────
    public final int changeState(int newState, boolean fromTimer) {
        // Switches state at once. It first frees cached images that the new state does not draw,
        // then loads the new state's resources and runs its setup, and returns the state that was
        // left. Cache loads are mostly unconditional, so entering a state again reloads its
        // images.
        previousState = state;
        targetState = newState;
        // Cancels any transition in progress. When drawTransition() calls this method at its
        // midpoint, it sets transitioning back to true right afterwards.
        transitioning = false;

        state = newState;

        // ── 按状态卸载不相关的缓存 ─────────────────────────────────────
        if (newState != STATE_PAUSED) {
            int i;
            if (newState != STATE_PRESS_START) {
                for (i = 0; i < anykeyImages.length; i++) {
                    anykeyImages[i] = null;
                }
            }
            if (newState != STATE_MAIN_MENU) {
                for (i = 0; i < mainMenuImages.length; i++) {
                    mainMenuImages[i] = null;
                }
            }
            if (newState != STATE_ITEM_MENU) {
                for (i = 0; i < itemImages.length; i++) {
                    itemImages[i] = null;
                }
            }
            // moreImage is kept for STATE_MORE and STATE_EXIT_CONFIRM because both screens draw it.
            if (newState != STATE_MORE && newState != STATE_EXIT_CONFIRM) {
                moreImage = null;
            }
            if (newState != STATE_OPTIONS) {
                for (i = 0; i < optionImages.length; i++) {
                    optionImages[i] = null;
                }
            }
            if (newState != STATE_GAME_MENU) {
                for (i = 0; i < gameMenuImages.length; i++) {
                    gameMenuImages[i] = null;
                }
            }
            // Slot 11 is not cleared here, so the event title strip loaded for the countdown stays
            // in place for drawGame() during the race.
            if (newState != STATE_COUNTDOWN) {
                gameImages[4] = null;
                gameImages[5] = null;
                gameImages[6] = null;
                gameImages[7] = null;
                gameImages[3] = null;
            }
            // The result screen's images include gameImages[9] and [10], which
            // drawSoftKeys(…, 2) dereferences.
            if (newState != STATE_GAME_OVER) {
                gameImages[1] = null;
                gameImages[2] = null;
                gameImages[0] = null;
                gameImages[8] = null;
                gameImages[9] = null;
                gameImages[10] = null;
            }
            // Every screen that draws textImage loads it again on entry, so releasing it here only
            // costs a reload.
            if (newState != STATE_HELP && newState != STATE_ABOUT && newState != STATE_OPTIONS) {
                textImage = null;
            }
        }

        // Restarting the counter on each state change also restarts every blink pattern built on
        // framePhase().
        frameCounter = 0;

        // ── 状态专属初始化 ─────────────────────────────────────────────
        switch (newState) {

            case STATE_SPLASH:
                if (backImage == null) {
                    backImage = loadImage("back");
                }
                break;

            // changeState() never releases buttonImages. The soft-key drawing in drawSoftKeys()
            // and drawGame() uses them on later screens.
            case STATE_PRESS_START:
                for (int i = 0; i < buttonImages.length; i++) {
                    buttonImages[i] = loadImage("button" + i);
                }
                for (int i = 0; i < anykeyImages.length; i++) {
                    anykeyImages[i] = loadImage("anykey/anykey" + i);
                }
                break;

            case STATE_MAIN_MENU:
                // Back on the main menu, the confirm screen reverts to the quit prompt, and help
                // and options return to the main menu again.
                menuMode = 0;
                fromGameMenu = false;
                for (int i = 0; i < mainMenuImages.length; i++) {
                    if (mainMenuImages[i] == null) {
                        mainMenuImages[i] = loadImage("mainmenu/mainmenu" + i);
                    }
                }
                if (backImage == null) {
                    backImage = loadImage("back");
                }
                // Returning to the main menu releases the ground and horse images that initGame()
                // loaded for the race.
                Ground.unloadGround();
                Player2.unloadImages();
                Enemy.unloadImages();
                break;

            // menuMode 1 makes the confirm screen ask about returning to the main menu instead of
            // quitting. Resuming from the in-game menu sets state directly and does not pass
            // through here.
            case STATE_GAME:
                countdownIndex = 0;
                menuMode = 1;
                break;

            case STATE_LOADING:
                for (int i = 0; i < loadImages.length; i++) {
                    loadImages[i] = loadImage("load/load" + i);
                }
                System.out.println("重新开始！");
                // Each race starts from a score of 0, a loading bar at x = 0 and the countdown's
                // opening picture.
                score = 0;
                waitCounter = 0;
                RandomUtil.randomInRange(0, 3);
                System.out.println("我在初始化。。。");
                slideX = 0;
                // While RandomUtil.loading is false, paint() moves the bar 2 px a frame. Once the
                // flag is true it moves 4 px a frame and enters the countdown at the bar's end.
                loader.startLoading();
                break;

            case STATE_HELP:
                helpLines = RandomUtil.splitText(introText, font, lineWidth, '@');
                // Rounds the page count up. For example, 17 lines at 8 rows a page give 17 / 8 =
                // 2, so pages 0 to 2 are used; 16 lines divide evenly, giving 16 / 8 - 1 = 1, so
                // pages 0 and 1.
                if (helpLines.length % rowsPerPage == 0) {
                    maxPageIndex = helpLines.length / rowsPerPage - 1;
                } else {
                    maxPageIndex = helpLines.length / rowsPerPage;
                }
                textImage = loadImage("str");
                break;

            case STATE_ABOUT:
                textImage = loadImage("str");
                break;

            case STATE_OPTIONS:
                for (int i = 0; i < optionImages.length; i++) {
                    if (optionImages[i] == null) {
                        optionImages[i] = loadImage("option/o" + i);
                    }
                }
                textImage = loadImage("str");
                break;

            case STATE_EXIT_CONFIRM:
            case STATE_MORE:
                moreImage = loadImage("more");
                break;

            case STATE_GAME_MENU:
                if (backImage == null) {
                    backImage = loadImage("back");
                }
                fromGameMenu = true;
                for (int i = 0; i < gameMenuImages.length; i++) {
                    if (gameMenuImages[i] == null) {
                        gameMenuImages[i] = loadImage("gamemenu/g" + i);
                    }
                }
                break;

            // Re-entered once per countdown step, so the size restarts from the next picture's
            // dimensions. waitCounter is reset only when loading starts, so re-entering does not
            // repeat the 100-frame wait.
            case STATE_COUNTDOWN:
                gameImages[11] = loadImage("game/g11");
                gameImages[4] = loadImage("game/g4");
                gameImages[5] = loadImage("game/g5");
                gameImages[6] = loadImage("game/g6");
                gameImages[7] = loadImage("game/g7");
                gameImages[3] = loadImage("game/g3");
                // A picture 60 px wide, for example, shrinks for 60 - 14 = 46 frames, about 2.3 s,
                // before the next one is shown.
                imgWidth = gameImages[4 + countdownIndex].getWidth();
                imgHeight = gameImages[4 + countdownIndex].getHeight();
                break;

            case STATE_HIGH_SCORES:
                listImage = loadImage("list");
                textImage = loadImage("str");
                break;

            // The new score is inserted into the sorted table and the lowest entry drops out. For
            // example, {10, 20, 30, 40} with a score of 25 becomes {20, 25, 30, 40}. A score equal
            // to an entry goes above it, and a score below scores[0] is not recorded.
            case STATE_GAME_OVER:
                gameImages[1] = loadImage("game/g1");
                gameImages[2] = loadImage("game/g2");
                gameImages[0] = loadImage("game/g0");
                gameImages[8] = loadImage("game/g8");
                gameImages[9] = loadImage("game/g9");
                gameImages[10] = loadImage("game/g10");
                // 插入新分数到记录榜
                if (score >= scores[3]) {
                    scores[0] = scores[1];
                    scores[1] = scores[2];
                    scores[2] = scores[3];
                    scores[3] = score;
                } else if (score >= scores[2]) {
                    scores[0] = scores[1];
                    scores[1] = scores[2];
                    scores[2] = score;
                } else if (score >= scores[1]) {
                    scores[0] = scores[1];
                    scores[1] = score;
                } else if (score >= scores[0]) {
                    scores[0] = score;
                }
                // Written at once, so the updated table persists even if the game is closed from
                // the result screen.
                saveBookmark("record_dp");
                break;

            // Takes the first form-feed segment of bodyText. The rest stays in pendingText for the
            // dialogue key handler.
            case STATE_DIALOGUE:
                pendingText = bodyText;
                dialogText  = nextPageText();
                break;

            // The event choice starts at row 0 each time the menu is entered.
            case STATE_ITEM_MENU:
                selectedItem = 0;
                for (int i = 0; i < itemImages.length; i++) {
                    itemImages[i] = loadImage("item/" + i);
                }
                if (backImage == null) {
                    backImage = loadImage("back");
                }
                break;

            default:
                break;
        }

        return previousState;
    }

    /** 从 /res/ 目录加载 PNG 图片。 */
    static final Image loadImage(String name) {
        // Reads from the /res/ folder of the application's resources. On any failure it logs the
        // error and returns null, so the caller receives null in place of the picture.
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (Exception ex) {
            System.out.println("createImage " + ex + " name: " + name);
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 帧更新 — 按状态处理游戏逻辑
    // ═══════════════════════════════════════════════════════════════════════
    private void update() {
        // Advances the current state's logic by one frame. run() calls it once per loop, after
        // input handling and before the repaint.
        frameCounter++;

        switch (state) {

            case STATE_SPLASH: {
                splash.update();
                break;
            }

            // Gives decorPhase a 10-frame cycle, 0 to 9, which paint() uses to swap the
            // press-start background every five frames.
            case STATE_PRESS_START: {
                // “按任意键”画面的闪烁计数
                if (decorPhase > 8) {
                    decorPhase = 0;
                } else {
                    decorPhase++;
                    break;
                }
                break;
            }

            case STATE_MAIN_MENU:
                break;

            // Each frame updates the rivals, then the hurdles, then the player. Once either goal
            // flag is set, finishTimer counts 41 more frames before the result screen.
            case STATE_GAME: {
                int i;
                for (i = 0; i < rivals.length; i++) {
                    rivals[i].update();
                }
                for (i = 0; i < hurdles.length; i++) {
                    hurdles[i].updateActor();
                }
                horse.update();
                if (Player2.goalReached || Enemy.goalReached) {
                    finishTimer++;
                    if (finishTimer > 40) {
                        changeState(STATE_GAME_OVER, false);
                        finishTimer = 0;
                    }
                }
                break;
            }

            // For the first 101 frames, about five seconds, only gameImages[3] is shown. After
            // that each countdown picture shrinks by one pixel per frame.
            case STATE_COUNTDOWN: {
                if (waitCounter > 100) {
                    if (countdownIndex >= 3) {
                        try {
                            // This half-second sleep runs on the game thread, so no input is read
                            // and nothing is redrawn while it lasts.
                            Thread.sleep(500L);
                            changeState(STATE_GAME, false);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        imgWidth--;
                        imgHeight--;
                        if (imgWidth <= 14) {
                            countdownIndex++;
                            changeState(STATE_COUNTDOWN, false);
                        }
                    }
                } else {
                    waitCounter++;
                }
                break;
            }

            // Plays effect 1 on each of eight frames, while finishTick goes from 0 to 7. On the
            // ninth frame it saves the scores and enters the result screen.
            case STATE_FINISH: {
                if (finishTick > 7) {
                    finishTick = 0;
                    saveBookmark("record_dp");
                    changeState(STATE_GAME_OVER, false);
                } else {
                    SoundPlayer.playEffect(1);
                    finishTick++;
                }
                break;
            }

            case STATE_DIALOGUE: {
                if (promptFrame > 4) {
                    promptFrame = 0;
                } else {
                    promptFrame++;
                }
                break;
            }

            default:
                break;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 生命周期事件
    // ═══════════════════════════════════════════════════════════════════════
    public final void hideNotify() {
        // The platform calls this when the canvas leaves the screen. Music stops and the current
        // state is remembered so that a key press on the pause screen can restore it. A second
        // hide while already paused keeps the first saved state.
        if (state != STATE_PAUSED) {
            SoundPlayer.stopMusic();
            savedState = state;
            changeState(STATE_PAUSED, false);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 渲染管线
    // ═══════════════════════════════════════════════════════════════════════
    public final void paint(Graphics g) {
        // Draws the current state, then draws a running transition over it; when no transition is
        // running it re-enables input. run() follows each repaint() with serviceRepaints(), so
        // paint() runs in step with update(). The loading bar and drawGame()'s minimap animation
        // also advance here, once per paint.
        g.setFont(font);

        switch (state) {

            case STATE_SPLASH:
                splash.paint(g);
                break;

            // Background 0 is shown while decorPhase is 5 to 9 and background 1 while it is 0 to
            // 4. The prompt is visible on the first five of every ten frames.
            case STATE_PRESS_START: {
                if (decorPhase / 5 == 1) {
                    g.drawImage(anykeyImages[0], 0, 0, 20);
                } else {
                    g.drawImage(anykeyImages[1], 0, 0, 20);
                }
                g.drawImage(anykeyImages[2], 30, 185, 20);
                if (framePhase(10) < 5) {
                    g.drawImage(anykeyImages[3], 120, 295, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }

            case STATE_MAIN_MENU: {
                g.setClip(0, 0, 240, 320);
                g.drawImage(backImage, 0, 0, 20);

                // 选中项底框
                g.drawImage(mainMenuImages[2], 52, 53 + (menuCursor << 5), 20);
                // mainMenuImages[0] holds the seven labels stacked vertically. Each label is cut
                // as one seventh of the image's height and placed on a 32 px row starting at y 52,
                // centred horizontally; row 2, for example, lands at y 52 + 64 = 116.
                for (int i = 0; i < 7; i++) {
                    RandomUtil.drawRegion(g, 0, i * mainMenuImages[0].getHeight() / 7,
                        mainMenuImages[0].getWidth(),
                        mainMenuImages[0].getHeight() / 7,
                        (240 - mainMenuImages[0].getWidth()) / 2, 52 + (i << 5), mainMenuImages[0]);
                }
                // 当前选中项高亮
                if (framePhase(10) < 5) {
                    // For the first five of every ten frames, the matching seventh of the
                    // highlighted sheet mainMenuImages[1] covers the cursor's row, which makes it
                    // blink.
                    RandomUtil.drawRegion(g, 0, 0 + menuCursor * mainMenuImages[1].getHeight() / 7,
                        mainMenuImages[1].getWidth(),
                        mainMenuImages[1].getHeight() / 7,
                        (240 - mainMenuImages[1].getWidth()) / 2,
                        52 + (menuCursor << 5), mainMenuImages[1]);
                }
                break;
            }

            case STATE_GAME:
                drawGame(g);
                break;

            // slideX is the bar's right edge. The marker is drawn 30 px left of it, and the fill
            // image is clipped to end at it.
            case STATE_LOADING: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (RandomUtil.loading) {
                    // Once loading reports done, the bar stops at the frame width minus 20 and the
                    // countdown is entered from inside paint().
                    slideX += 4;
                    if (slideX >= loadImages[0].getWidth() - 20) {
                        slideX = loadImages[0].getWidth() - 20;
                        changeState(STATE_COUNTDOWN, false);
                    }
                } else if (slideX < 240) {
                    slideX += 2;
                }
                g.drawImage(loadImages[0], 120, 320 - loadImages[0].getHeight() - 20,
                    Graphics.HCENTER | Graphics.TOP);
                g.drawImage(loadImages[1], slideX - 30,
                    320 - loadImages[1].getHeight() - 26, 20);
                // The clip starts at x 2 and is slideX pixels wide, so the fill image appears to
                // grow from the left edge as slideX rises.
                g.setClip(2, 0, slideX, 320);
                g.drawImage(loadImages[2], 120, 320 - loadImages[0].getHeight() - 18,
                    Graphics.HCENTER | Graphics.TOP);
                break;
            }

            case STATE_HELP:
                drawHelp(g);
                break;

            case STATE_ABOUT:
                drawAbout(g);
                break;

            // The title is row 0 of textImage's four rows.
            case STATE_OPTIONS: {
                drawBackground(g);
                RandomUtil.drawRegion(g, 0, 0, textImage.getWidth(),
                    textImage.getHeight() / 4,
                    (240 - textImage.getWidth()) / 2, textY, textImage);
                g.drawImage(optionImages[0], 120, 150, Graphics.HCENTER | Graphics.TOP);
                // The volume bar is clipped to musicVolume pixels starting at x 72, so the volume
                // value doubles as a width; a volume of 60, for example, shows 60 px of the bar.
                g.setClip(72, 0, SoundPlayer.musicVolume, 320);
                g.drawImage(optionImages[1], 72, 150, 20);
                drawSoftKeys(g, 1);
                break;
            }

            case STATE_EXIT_CONFIRM:
                drawConfirm(g);
                break;

            case STATE_GAME_MENU: {
              drawGame(g);
              drawGameMenu(g);
              break;
            }

            // During the wait only the full-screen picture gameImages[3] is shown. After it, the
            // race scene is drawn with the current countdown picture rescaled each frame to
            // imgWidth x imgHeight.
            case STATE_COUNTDOWN: {
                if (waitCounter > 100) {
                    drawGame(g);
                    g.setClip(0, 0, 240, 320);
                    Image rescaled = RandomUtil.scaleImage(gameImages[4 + countdownIndex],
                        imgWidth, imgHeight);
                    g.drawImage(rescaled, 120, 240, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawImage(gameImages[3], 0, 0, 20);
                }
                break;
            }

            // Black screen with a yellow prompt. Any key in run() restores savedState.
            case STATE_PAUSED: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16773120);
                g.drawString("暂停中，按任意键继续", 120, 160,
                    Graphics.HCENTER | Graphics.TOP);
                break;
            }

            case STATE_FINISH: {
                drawGame(g);
                g.setClip(0, 0, 240, 320);
                int frameX = finishTick / 3 * ((Image) null).getWidth() / 4;
                int frameWidth = ((Image) null).getWidth() / 4;
                int frameHeight = ((Image) null).getHeight();
                RandomUtil.drawRegion(g, frameX, 0, frameWidth, frameHeight,
                    (240 - Player2.images[0].getWidth() / 2) / 2, 73, null);
                break;
            }

            // The title is row 3 of textImage's four rows. The four rows of listImage go down the
            // left side 30 px apart, and the scores are printed beside them from highest to
            // lowest.
            case STATE_HIGH_SCORES: {
                drawBackground(g);
                RandomUtil.drawRegion(g, 0, 3 * textImage.getHeight() / 4,
                    textImage.getWidth(),
                    textImage.getHeight() / 4,
                    (240 - textImage.getWidth()) / 2, textY, textImage);
                for (int i = 0; i < 4; i++) {
                    RandomUtil.drawRegion(g, 0, 0 + i * listImage.getHeight() / 4,
                        listImage.getWidth(),
                        listImage.getHeight() / 4, 30, 100 + i * 30, listImage);
                }
                g.setColor(16777215);
                // 分数从高到低显示
                g.drawString("" + scores[3] + "  分", 100, 100, 20);
                g.drawString("" + scores[2] + "  分", 100, 130, 20);
                g.drawString("" + scores[1] + "  分", 100, 160, 20);
                g.drawString("" + scores[0] + "  分", 100, 190, 20);
                g.setColor(0xFF0000);
                g.drawString("运动员个体得分排名", 120, 240,
                    Graphics.HCENTER | Graphics.TOP);
                drawSoftKeys(g, 1);
                break;
            }

            // Shows the race behind the result panel. The overlay at y 50 depends on which goal
            // flag is set, and if both are set the rival's image is drawn over the player's.
            case STATE_GAME_OVER: {
                drawGame(g);
                g.setClip(0, 0, 240, 320);
                g.drawImage(gameImages[8], 120, 100,
                    Graphics.HCENTER | Graphics.TOP);
                if (Player2.goalReached) {
                    g.drawImage(gameImages[0], 120, 50,
                        Graphics.HCENTER | Graphics.TOP);
                }
                if (Enemy.goalReached) {
                    g.drawImage(gameImages[1], 120, 50,
                        Graphics.HCENTER | Graphics.TOP);
                }
                // 绘制最终分数
                RandomUtil.drawNumber(g, "" + score, 75, 163,
                    gameImages[2].getWidth() / 10, true, gameImages[2]);
                drawSoftKeys(g, 2);
                break;
            }

            case STATE_DIALOGUE: {
                g.drawImage(backImage, 0, 0, 20);
                drawTypewriter(g, dialogText, 69, 125, 3, 100, 3, 0);
                break;
            }

            // The five event names are sliced from itemImages[2] onto 22 px rows starting at y
            // 176.
            case STATE_ITEM_MENU: {
                g.setClip(0, 0, 240, 320);
                g.drawImage(backImage, 0, 0, 20);
                g.drawImage(itemImages[0], 120, 72, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(itemImages[1], 120, 42, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < 5; i++) {
                    RandomUtil.drawRegion(g, 0, i * itemImages[2].getHeight() / 5,
                        itemImages[2].getWidth(),
                        itemImages[2].getHeight() / 5,
                        39, 176 + i * 22, itemImages[2]);
                }
                // The same source rectangle taken from itemImages[3] highlights the chosen event.
                // selectedItem 3, for example, is redrawn at y 176 + 66 = 242.
                RandomUtil.drawRegion(g, 0, selectedItem * itemImages[2].getHeight() / 5,
                    itemImages[2].getWidth(),
                    itemImages[2].getHeight() / 5,
                    39, 176 + selectedItem * 22, itemImages[3]);
                drawSoftKeys(g, 0);
                break;
            }

            // The left label confirms and the right label goes back, matching actions 5 and 6 in
            // run()'s handler for this state.
            case STATE_MORE: {
                g.setClip(0, 0, 240, 320);
                g.drawImage(moreImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
                g.setColor(-1);
                String[] lines = {"你确定要访问游戏频道", "并退出游戏吗？"};
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], 120, 80 + i * 22,
                        Graphics.HCENTER | Graphics.TOP);
                }
                g.drawString("确定", 1, 320 - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
                g.drawString("返回", 240 - font.stringWidth("退出"), 320 - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
                break;
            }

            default:
                break;
        }

        // 过渡动画叠加
        if (transitioning) {
            drawTransition(g, transitionStyle);
        } else {
            inputEnabled = true;
            transitionOut = false;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 渲染辅助方法
    // ═══════════════════════════════════════════════════════════════════════

    // ── 退出/更多确认（状态 9）────────────────────────────────────
    private static void drawConfirm(Graphics g) {
        // Draws one of three confirm screens. With menuMode 0 it shows either the quit question
        // or, once showMore is set, the channel page. With menuMode 1 it asks about returning to
        // the main menu.
        g.setClip(0, 0, 240, 320);
        g.drawImage(moreImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFFFFF);
        if (menuMode == 0) {
            if (showMore) {
                // 广告/推广信息页
                String[] lines = {"更多精彩游戏", "尽在游戏频道", "wap.portal.example"};
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], 120, 80 + i * 22,
                        Graphics.HCENTER | Graphics.TOP);
                }
                g.drawString("确定", 1, 320 - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
                g.drawString("退出", 240 - font.stringWidth("退出"), 320 - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
            } else {
                // 文字确认对话框（“是否退出游戏？”）
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.drawString("是否退出游戏？", 120, 50,
                    Graphics.HCENTER | Graphics.TOP);
                g.drawString("是", 1, 320 - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
                g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
            }
        } else if (menuMode == 1) {
            // 返回主菜单确认
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("是否回主菜单？", 120, 50,
                Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", 1, 320 - font.getHeight(),
                Graphics.LEFT | Graphics.TOP);
            g.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(),
                Graphics.LEFT | Graphics.TOP);
        }
    }

    // ── 软键标签 ───────────────────────────────────────────────────────
    private static void drawSoftKeys(Graphics g, int keyMode) {
        // keyMode 1 draws the right soft-key icon only, keyMode 0 draws both icons, and keyMode 2
        // draws the result screen's own icons from gameImages[9] and [10]. Each icon sits 5 px in
        // from a bottom corner.
        g.setClip(0, 0, 240, 320);
        if (keyMode == 1) {
            // 仅右软键图标
            g.drawImage(buttonImages[0], 240 - buttonImages[0].getWidth() - 5,
                320 - buttonImages[0].getHeight() - 5,
                Graphics.LEFT | Graphics.TOP);
        }
        if (keyMode == 2) {
            // 结算界面的左右软键图标
            g.drawImage(gameImages[9], 5, 320 - gameImages[9].getHeight() - 5,
                Graphics.LEFT | Graphics.TOP);
            g.drawImage(gameImages[10], 240 - gameImages[10].getWidth() - 5,
                320 - gameImages[10].getHeight() - 5,
                Graphics.LEFT | Graphics.TOP);
        }
        if (keyMode == 0) {
            // 左右软键图标
            g.drawImage(buttonImages[2], 5, 320 - buttonImages[2].getHeight() - 5,
                Graphics.LEFT | Graphics.TOP);
            g.drawImage(buttonImages[0], 240 - buttonImages[0].getWidth() - 5,
                320 - buttonImages[0].getHeight() - 5,
                Graphics.LEFT | Graphics.TOP);
        }
    }

    // ── 背景图像 ───────────────────────────────────────────────────────
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    // ── 帮助（状态 5）─────────────────────────────────────────────────
    private static void drawHelp(Graphics g) {
        // Draws one page of at most rowsPerPage help lines, plus a blinking arrow while later
        // pages exist.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        g.drawString("游戏帮助", 120, 20,
            Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < rowsPerPage &&
                i + pageIndex * rowsPerPage <= helpLines.length - 1; i++) {
            g.drawString(helpLines[i + pageIndex * rowsPerPage],
                (240 - lineWidth) / 2 + 3, 55 + i * font.getHeight(),
                Graphics.LEFT | Graphics.TOP);
        }
        // The arrow is shown on the first 10 of every 20 frames, and only while pageIndex is below
        // maxPageIndex.
        if (pageIndex != maxPageIndex && framePhase(20) < 10) {
            // 底部闪烁的翻页提示
            RandomUtil.drawArrow(g, 120, 290, 1, 0xFFCC00, 4);
        }
        drawSoftKeys(g, 1);
    }

    // ── 关于（状态 6）────────────────────────────────────────────────────
    private static void drawAbout(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        g.drawString("游戏关于", 120, 20,
            Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < aboutLines.length; i++) {
            g.drawString(aboutLines[i], 120, 55 + i * (font.getHeight() + 1),
                Graphics.HCENTER | Graphics.TOP);
        }
        drawSoftKeys(g, 1);
    }

    // ── 游戏场景渲染（状态 3, 10, 11, 13, 15）────────────────────────
    private void drawGame(Graphics g) {
        // Paints the race scene in order: ground and event title, status bar, score, minimap
        // markers, clock, hurdles, horses and the menu hint. It is shared by the race, the in-game
        // menu, the countdown and the result screen.
        g.setClip(0, 0, 240, 320);

        // ── 地面 + 赛事标题 ─────────────────────────────────────
        Ground.paint(g);
        // The title strip holds five event names stacked vertically; the row at selectedItem is
        // the one drawn.
        RandomUtil.drawRegion(g, 0, selectedItem * gameImages[11].getHeight() / 5,
            gameImages[11].getWidth(),
            gameImages[11].getHeight() / 5, 130, 5, gameImages[11]);

        g.setClip(0, 0, 240, 320);

        // ── 状态栏背景 ────────────────────────────────────────────────
        g.drawImage(statusImages[0], 120, 35, Graphics.HCENTER | Graphics.TOP);

        // 状态栏图标
        g.drawImage(statusImages[1], 10, 8, 20);

        // 分数显示
        RandomUtil.drawNumber(g, "" + score, 45, 10, statusImages[5].getWidth() / 10, true, statusImages[5]);

        // 跑动动画帧更新
        if (frameIndex >= 5) {
            frameIndex = 0;
        } else {
            frameIndex++;
        }

        // ── 按赛事选择小地图比例 ─────────────────────────────────────
        int trackDist = 0;
        if (selectedItem == 0) {
            trackDist = 19;
        } else if (selectedItem == 1) {
            trackDist = 27;
        } else if (selectedItem == 2) {
            trackDist = 35;
        } else if (selectedItem == 3) {
            trackDist = 43;
        } else if (selectedItem == 4) {
            trackDist = 43;
        }

        // ── 计算马匹在小地图上的位置 ──────────────────────────────
        int horseTrackPos  = horse.worldX / trackDist;
        int rival0TrackPos = rivals[0].worldX / trackDist;
        int rival1TrackPos = rivals[1].worldX / trackDist;

        // ── 在小地图上绘制未到终点的马 ────────────────────────────
        if (horse.worldX < Ground.finishX) {
          drawRunner(g, horseTrackPos, 3);
        }

        if (rivals[0].worldX < Ground.finishX && !Enemy.goalReached) {
        	drawRunner(g, rival0TrackPos, 4);
        }

        if (rivals[1].worldX < Ground.finishX && !Enemy.goalReached) {
        	drawRunner(g, rival1TrackPos, 4);
        }

        // ── 用时显示 ──────────────────────
        g.drawImage(statusImages[6], 57, 30, 20);
        // Time display from horse.raceSeconds. 5 draws "0","0","0","5". 42 draws "0","0","42". 75
        // draws "0","1","15". From 120 on, only "0" and "1" are drawn.
        drawTime(g, 41, true);
        if (horse.raceSeconds > 9 && horse.raceSeconds < 60) {
          drawTime(g, 49, true);
          drawTime(g, 61, false);
        } else if (horse.raceSeconds >= 60) {
          RandomUtil.drawNumber(g, "1", 49, 28, statusImages[2].getWidth() / 10, true, statusImages[2]);
          if (horse.raceSeconds - 60 <= 9) {
            drawTime(g, 62, true);
            RandomUtil.drawNumber(g, "" + (horse.raceSeconds - 60), 69, 28, statusImages[2].getWidth() / 10, true, statusImages[2]);
          }
          if (horse.raceSeconds - 60 > 9 && horse.raceSeconds - 60 < 60) {
            RandomUtil.drawNumber(g, "" + (horse.raceSeconds - 60), 61, 28, statusImages[2].getWidth() / 10, true, statusImages[2]);
          }
        } else if (horse.raceSeconds <= 9) {
          drawTime(g, 49, true);
          drawTime(g, 62, true);
          drawTime(g, 69, false);
        }

        // ── 绘制栏杆 ──────────────
        for (int i = 0; i < hurdles.length; i++) {
          if (hurdles[i].alive) {
            hurdles[i].paint(g);
          }
        }

        // ── 绘制马匹精灵 ────────────────────────────────────
        rivals[0].drawSprite(g);
        if (horse.alive) {
          horse.drawSprite(g);
        }
        rivals[1].drawSprite(g);

        // ── 软键标签 ─────────────────────────────────────────
        g.setClip(0, 0, 240, 320);
        // The in-game menu hint is hidden once the player has finished, and while the menu itself
        // is open.
        if (!Player2.goalReached && state != STATE_GAME_MENU) {
          g.drawImage(buttonImages[1], 240 - buttonImages[1].getWidth() - 5,
              320 - buttonImages[1].getHeight() - 5,
              Graphics.LEFT | Graphics.TOP);
        }
    }
    /**
     * 在小地图赛道上绘制一匹马的标记。
     * 动画帧选择：frameIndex / 3。
     */
    private void drawRunner(Graphics g, int pos, int imgIdx) {
        // Maps a position from 0 to 239 onto a closed minimap loop of nine straight segments.
        // Positions outside that range draw nothing. Going from 0: left along the top at y 53,
        // diagonally down-left, down the left side at x 65, diagonally down-right, right along the
        // bottom at y 95, up-right, up the right side at x 168, up-left, and left along the top
        // back towards x 115. Position 100, for example, falls on the bottom segment at x 76 + 20
        // = 96.
        if (pos >= 0 && pos <= 38) {
            // The marker is an 8 x 8 cell: frameIndex / 3 is 0 or 1, and shifting it left by 3
            // gives a source x of 0 or 8.
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                117 - pos, 53, statusImages[imgIdx]);
        }
        if (pos > 38 && pos <= 52) {
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                117 - pos, 53 + (pos - 38), statusImages[imgIdx]);
        }
        if (pos > 52 && pos <= 69) {
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                65, 67 + (pos - 52), statusImages[imgIdx]);
        }
        if (pos > 69 && pos <= 80) {
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                65 + (pos - 69), 84 + (pos - 69), statusImages[imgIdx]);
        }
        if (pos > 80 && pos <= 157) {
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                76 + (pos - 80), 95, statusImages[imgIdx]);
        }
        if (pos > 157 && pos <= 172) {
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                153 + (pos - 157), 95 - (pos - 157), statusImages[imgIdx]);
        }
        if (pos > 172 && pos <= 186) {
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                168, 80 - (pos - 172), statusImages[imgIdx]);
        }
        if (pos > 186 && pos <= 199) {
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                168 - (pos - 186), 66 - (pos - 186), statusImages[imgIdx]);
        }
        if (pos > 199 && pos <= 239) {
            RandomUtil.drawRegion(g, frameIndex / 3 << 3, 0, 8, 8,
                155 - (pos - 199), 53, statusImages[imgIdx]);
        }
    }

    /** 辅助函数：在用时显示位置绘制 "0" 或当前用时。 */
    private static void drawTime(Graphics g, int x, boolean leading) {
        // leading true draws a single "0" at x; false draws the whole raceSeconds value there.
        if (leading) {
            RandomUtil.drawNumber(g, "0", x, 28, statusImages[2].getWidth() / 10, true, statusImages[2]);
        } else {
            RandomUtil.drawNumber(g, "" + horse.raceSeconds, x, 28, statusImages[2].getWidth() / 10, true, statusImages[2]);
        }
    }

    // ── 游戏中弹出菜单覆盖层（状态 10）──────────────────────────
    private void drawGameMenu(Graphics g) {
        // Four rows 26 px apart starting at y 108, with a pointer at x 60. Cursor 3, for example,
        // puts the pointer at y 186. The highlighted row blinks with a 10-frame period.
        g.setClip(0, 0, 240, 320);
        g.drawImage(gameMenuImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER); // 窗口边框
        int w = gameMenuImages[1].getWidth();
        int h = gameMenuImages[1].getHeight();
        for (int i = 0; i < 4; i++) {
            RandomUtil.drawRegion(g, 0, i * h / 4, w, h / 4, (240 - w) / 2, 108 + i * 26, gameMenuImages[1]);
        }
        g.drawImage(gameMenuImages[3], 60, 108 + gameMenuCursor * 26, 20);
        if (framePhase(10) < 5) {
            RandomUtil.drawRegion(g, 0, gameMenuCursor * h / 4, w, h / 4,
                (240 - w) / 2, 108 + gameMenuCursor * 26, gameMenuImages[2]);
        }
    }

    // ── 过渡动画（圆形、扇形、条带、网格 等）──────────────
    private void drawTransition(Graphics g, int style) {
        // Every style covers the screen over several frames, calls changeState(targetState) once
        // it is covered, and then sets transitioning and transitionOut so the same style uncovers
        // the new screen. Input stays disabled until the step returns to 0. Style 6 switches
        // immediately, and its changeState() call leaves transitioning false.
        g.setClip(0, 0, 240, 320);
        switch (style) {

            // The step grows by 30 per frame up to 480: 16 frames to cover and 16 to uncover. A
            // 480 px circle centred on (120, 160) reaches past the screen's corners, which are 200
            // px from the centre.
            case 0: {
                // 圆形遮罩
                g.setColor(0);
                if (!transitionOut) {
                    inputEnabled = false;
                    transitionStep += 30;
                    if (transitionStep >= 480) {
                        changeState(targetState, false);
                        transitionOut = true;
                        transitioning = true;
                        transitionStep = 480;
                    }
                }
                if (transitionOut) {
                    transitionStep -= 30;
                    if (transitionStep <= 0) {
                        inputEnabled = true;
                        transitioning = false;
                        transitionStep = 0;
                    }
                }
                // Centres the circle's bounding box on the screen: a step of 240, for example,
                // gives a box from (0, 40) that is 240 px square.
                g.fillArc(120 - (transitionStep >> 1),
                    160 - (transitionStep >> 1),
                    transitionStep, transitionStep, 0, 360);
                break;
            }

            // The 480 px disc is centred on the screen, so the growing sector sweeps over every
            // pixel once the angle reaches 360 degrees. At 18 degrees a frame, covering takes 20
            // frames, and the switch happens when the step reaches 378.
            case 1: {
                // 扇形擦除
                g.setColor(0);
                if (!transitionOut) {
                    inputEnabled = false;
                    transitionStep += 18;
                    // The negative arc angle makes the covering sector sweep clockwise. On the way
                    // out, the positive angle shrinks the sector back from the other side.
                    g.fillArc(-120, -80, 480, 480, 0, -transitionStep);
                    if (transitionStep > 360) {
                        changeState(targetState, false);
                        transitionOut = true;
                        transitioning = true;
                        transitionStep = 360;
                    }
                }
                if (transitionOut) {
                    transitionStep -= 18;
                    g.fillArc(-120, -80, 480, 480, 0, transitionStep);
                    if (transitionStep <= 0) {
                        inputEnabled = true;
                        transitioning = false;
                        transitionStep = 0;
                        return;
                    }
                }
                break;
            }

            // Four black bars at x 0, 60, 120 and 180 widen by 4 px per frame. Once the step
            // passes 68 it is set to 60, exactly the width that closes the gaps, and the bars then
            // narrow again.
            case 2: {
                // 条带（垂直）
                g.setColor(0);
                if (!transitionOut) {
                    inputEnabled = false;
                    transitionStep += 4;
                    if (transitionStep > 68) {
                        changeState(targetState, false);
                        transitionOut = true;
                        transitioning = true;
                        transitionStep = 60;
                    }
                }
                if (transitionOut) {
                    transitionStep -= 4;
                    if (transitionStep <= 0) {
                        inputEnabled = true;
                        transitioning = false;
                        transitionStep = 0;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    g.fillRect(0 + i * 60, 0, transitionStep, 320);
                }
                break;
            }

            // A 15 x 21 grid of 16 px cells covers 240 x 336. A square grows in the middle of each
            // cell, and at size 20 each square overhangs its cell by 2 px, closing every gap.
            case 3: {
                // 网格块
                g.setColor(0);
                if (!transitionOut) {
                    inputEnabled = false;
                    transitionStep += 2;
                    if (transitionStep > 20) {
                        changeState(targetState, false);
                        transitionOut = true;
                        transitioning = true;
                        transitionStep = 20;
                    }
                }
                if (transitionOut) {
                    transitionStep -= 2;
                    if (transitionStep <= 0) {
                        inputEnabled = true;
                        transitioning = false;
                        transitionStep = 0;
                    }
                }
                for (int i = 0; i < 15; i++) {
                    for (int j = 0; j < 21; j++) {
                        // The offset 8 - step / 2 keeps each square centred in its cell: at step
                        // 10, for example, a 10 px square starts 3 px into the cell.
                        g.fillRect(i * 16 + (8 - (transitionStep >> 1)),
                            j * 16 + (8 - (transitionStep >> 1)),
                            transitionStep, transitionStep);
                    }
                }
                break;
            }

            // A solid block plus three thinner bands sweep down 30 px a frame. At the cap of 464
            // the block reaches 464 - 66 = 398 px, which is taller than the 320 px screen.
            case 4: {
                // 水平条纹
                g.setColor(0);
                if (!transitionOut) {
                    inputEnabled = false;
                    transitionStep += 30;
                    if (transitionStep > 464) {
                        changeState(targetState, false);
                        transitionOut = true;
                        transitioning = true;
                        transitionStep = 464;
                    }
                }
                if (transitionOut) {
                    transitionStep -= 30;
                    if (transitionStep <= 0) {
                        inputEnabled = true;
                        transitioning = false;
                        transitionStep = 0;
                    }
                }
                // The solid block ends 66 px above the step line, and the three thinner bands
                // follow below it.
                int end = transitionStep - 72;
                g.fillRect(0, 0, 240, end + 6);
                g.fillRect(0, transitionStep - 60, 240, 18);
                g.fillRect(0, transitionStep - 30, 240, 12);
                g.fillRect(0, transitionStep, 240, 6);
                break;
            }

            // The same sweep run sideways at 24 px a frame. At the cap of 360 the solid block is
            // 360 - 56 = 304 px wide, which covers the 240 px screen.
            case 5: {
                // 垂直条纹
                g.setColor(0);
                if (!transitionOut) {
                    inputEnabled = false;
                    transitionStep += 24;
                    if (transitionStep > 360) {
                        changeState(targetState, false);
                        transitionOut = true;
                        transitioning = true;
                        transitionStep = 360;
                    }
                }
                if (transitionOut) {
                    transitionStep -= 24;
                    if (transitionStep <= 0) {
                        inputEnabled = true;
                        transitioning = false;
                        transitionStep = 0;
                    }
                }
                int end = 0 + transitionStep - 60;
                g.fillRect(0, 0, end + 4, 320);
                g.fillRect(0 + transitionStep - 48, 0, 12, 320);
                g.fillRect(0 + transitionStep - 24, 0, 8, 320);
                g.fillRect(0 + transitionStep, 0, 4, 320);
                break;
            }

            // Switches at once without drawing. Because changeState() clears transitioning,
            // paint() re-enables input on the next frame.
            case 6: {
                // 立即切换（无动画）
                changeState(targetState, false);
                break;
            }

            default:
                break;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 输入处理
    // ═══════════════════════════════════════════════════════════════════════
    public final void keyPressed(int key) {
        // Translates a key code into an action number and stores it in both the pressed slot and
        // the held slot. Keys not in the table store 0. Nothing is stored while inputEnabled is
        // false.
        if (inputEnabled) {
            // Re-chosen on each accepted key press, so the next transition uses a fresh random
            // style.
            transitionStyle = RandomUtil.randomInRange(0, 5);
            int action = 0;
            switch (key) {
                // Negative codes are the device's direction, select and soft keys, the others the
                // keypad's digits, star and pound. Action 5 and action 10 are both treated as
                // "confirm" by the menus.
                case -1:  case KEY_NUM2:  action = 1; break;   // 上 / 2
                case -2:  case KEY_NUM8:  action = 2; break;   // 下 / 8
                case -3:  case KEY_NUM4:  action = 3; break;   // 左 / 4
                case -4:  case KEY_NUM6:  action = 4; break;   // 右 / 6
                case -5:  case -6:  action = 5; break;   // 中心键 / 左软键
                case KEY_NUM0:            action = 7; break;    // 0
                case KEY_NUM1:            action = 8; break;    // 1
                case KEY_NUM3:            action = 9; break;    // 3
                case KEY_NUM5:            action = 10; break;    // 5
                case KEY_NUM7:            action = 13; break;
                case KEY_NUM9:            action = 14; break;
                case KEY_STAR:            action = 12; break;
                case KEY_POUND:           action = 11; break;
                case -7:            action = 6; break;   // 右软键
                default: break;
            }
            // Uses the same lock as run()'s latch, so this write cannot land between run() copying
            // the slots and clearing slot 2.
            synchronized (keyStates) {
                keyStates[3] = action;
                keyStates[2] = action;
            }
        }
    }

    public final void keyReleased(int key) {
        // Clears only the held slot. The pressed slot has already been cleared by run() one frame
        // after the press.
        keyStates[3] = 0;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 游戏主循环（Runnable）— 约 20 FPS
    // ═══════════════════════════════════════════════════════════════════════
    public final void run() {
        // The game loop. Each pass latches keys, handles them by the current state, updates,
        // repaints and then sleeps to fill about 50 ms. Setting state to -1 ends the loop and
        // quits the MIDlet.
        int errStep = 0;
        try {
            while (state != -1) {
                long loopStartTime = System.currentTimeMillis();

                // Two-slot key latch: keyPressed fills slots 2 and 3, and each frame copies them
                // into 1 and 0, then clears slot 2. A press is seen as keyStates[1] for exactly
                // one frame. Slot 3 is cleared only on release, so keyStates[0] reads as "held".
                // keyPressed writes under the same lock, so no press falls between copy and clear.
                synchronized (keyStates) {
                    keyStates[1] = keyStates[2];
                    keyStates[0] = keyStates[3];
                    keyStates[2] = 0;
                }

                // Input handling has its own catch, so a failure in one handler is logged and the
                // frame still updates and paints.
                try {
                    switch (state) {

                        // Passes this frame's action to the splash screen, or 0 when no key was
                        // pressed.
                        case STATE_SPLASH:
                            splash.setMusicMode(keyStates[1]);
                            break;

                        case STATE_PRESS_START:
                            if (keyStates[1] != 0) {
                                changeState(STATE_MAIN_MENU, false);
                            }
                            break;

                        // Up and down move the cursor through rows 0 to 6. Both confirm actions, 5
                        // and 10, open the screen for the current row.
                        case STATE_MAIN_MENU: {
                            int key = keyStates[1];
                            switch (key) {
                                case 1: menuCursor = RandomUtil.prevIndex(0, 6, menuCursor); break;
                                case 2: menuCursor = RandomUtil.nextIndex(0, 6, menuCursor); break;
                                case 5: case 10:
                                    switch (menuCursor) {
                                        case 0: changeState(STATE_ITEM_MENU, false); break;
                                        case 1: changeState(STATE_MORE, false); break;
                                        case 2: changeState(STATE_HIGH_SCORES, false); break;
                                        case 3: changeState(STATE_OPTIONS, false); break;
                                        case 4: changeState(STATE_HELP, false); break;
                                        case 5: changeState(STATE_ABOUT, false); break;
                                        case 6: changeState(STATE_EXIT_CONFIRM, false); break;
                                        default: break;
                                    }
                                    break;
                                default: break;
                            }
                            break;
                        }

                        // The movement actions 1 to 4 reach the horse only until either side
                        // reaches the goal. The right soft key opens the in-game menu with its
                        // cursor on the first row.
                        case STATE_GAME: {
                            int key = keyStates[1];
                            switch (key) {
                                case 1: case 2: case 3: case 4:
                                    if (!Player2.goalReached && !Enemy.goalReached) {
                                        horse.performAction(key);
                                    }
                                    break;
                                case 6:
                                    gameMenuCursor = 0;
                                    changeState(STATE_GAME_MENU, false); // 弹出游戏菜单
                                    break;
                                default: break;
                            }
                            break;
                        }

                        // Up and left turn back a page and down and right turn forward, clamped to
                        // 0 and maxPageIndex.
                        case STATE_HELP: {
                            int key = keyStates[1];
                            switch (key) {
                                case 1: case 3:
                                    pageIndex--;
                                    if (pageIndex < 0) pageIndex = 0;
                                    break;
                                case 2: case 4:
                                    pageIndex++;
                                    if (pageIndex > maxPageIndex) pageIndex = maxPageIndex;
                                    break;
                                case 6:
                                    if (fromGameMenu) {
                                        changeState(STATE_GAME_MENU, false);
                                    } else {
                                        changeState(STATE_MAIN_MENU, false);
                                    }
                                    break;
                                default: break;
                            }
                            break;
                        }

                        case STATE_ABOUT:
                            if (keyStates[1] == 6) {
                                changeState(STATE_MAIN_MENU, false);
                            }
                            break;

                        // Volume moves in steps of 20. Reaching 0 also turns music off, and the
                        // next increase turns it back on.
                        case STATE_OPTIONS: {
                            int key = keyStates[1];
                            switch (key) {
                                case 3:  // 音量减
                                    SoundPlayer.changeVolume(-20);
                                    if (SoundPlayer.musicVolume == 0) {
                                        SoundPlayer.musicEnabled = false;
                                        SoundPlayer.stopMusic();
                                    }
                                    break;
                                case 4: // 音量加
                                    // When music is off it is restarted and its level forced to 0
                                    // first, so the +20 step below starts from a known level.
                                    if (SoundPlayer.musicVolume == 0) {
                                        SoundPlayer.musicEnabled = true;
                                        SoundPlayer.restartMusic(2);
                                        SoundPlayer.musicVolumeControl.setLevel(0);
                                        SoundPlayer.musicVolume = 0;
                                    }
                                    SoundPlayer.changeVolume(20);
                                    break;
                                case 6:
                                    if (fromGameMenu) {
                                        changeState(STATE_GAME_MENU, false);
                                        } else {
                                        changeState(STATE_MAIN_MENU, false);
                                    }
                                    break;
                                default: break;
                            }
                            break;
                        }

                        // With menuMode 0, the first confirm saves the scores and switches to the
                        // channel page. On that page, the left key opens the website and the right
                        // key just quits; both set state to -1, which ends the loop.
                        case STATE_EXIT_CONFIRM: {
                            if (menuMode == 0) {
                                int key = keyStates[1];
                                // Music is stopped while the channel page is shown, before either
                                // choice is taken.
                                if (showMore) {
                                    try {
                                        SoundPlayer.musicPlayer.stop();
                                    } catch (MediaException ex) { /* ignore */ }
                                    switch (key) {
                                        case 5:
                                            state = -1;
                                            openWebsite();
                                            break;
                                        case 6:
                                            state = -1;
                                            break;
                                        default: break;
                                    }
                                } else {
                                    switch (key) {
                                        case 5:
                                            saveBookmark("record_dp");
                                            showMore = true;
                                            break;
                                        case 6:
                                            showMore = false;
                                            changeState(STATE_MAIN_MENU, false);
                                            break;
                                        default: break;
                                    }
                                }
                            } else if (menuMode == 1) {
                                int key = keyStates[1];
                                switch (key) {
                                    case 5:
                                        SoundPlayer.restartMusic(2);
                                        changeState(STATE_MAIN_MENU, false);
                                        break;
                                    case 6:
                                        changeState(STATE_GAME_MENU, false);
                                        break;
                                    default: break;
                                }
                            }
                            break;
                        }

                        // Resuming assigns state directly, which skips changeState()'s cache
                        // release and setup, so the race picks up where it paused.
                        case STATE_GAME_MENU: {
                            int key = keyStates[1];
                            switch (key) {
                                case 1:
                                    gameMenuCursor = RandomUtil.prevIndex(0, 3, gameMenuCursor);
                                    break;
                                case 2:
                                    gameMenuCursor = RandomUtil.nextIndex(0, 3, gameMenuCursor);
                                    break;
                                case 5: case 10:
                                    switch (gameMenuCursor) {
                                        case 0: state = STATE_GAME; break;
                                        case 1: changeState(STATE_OPTIONS, false); break;
                                        case 2: changeState(STATE_HELP, false); break;
                                        case 3: changeState(STATE_EXIT_CONFIRM, false); break;
                                        default: break;
                                    }
                                    break;
                                case 6: state = STATE_GAME; break;
                                default: break;
                            }
                            break;
                        }

                        // The right soft key during the initial wait re-enters the countdown and
                        // sets waitCounter past 100, so the shrinking pictures start on the next
                        // frame.
                        case STATE_COUNTDOWN:
                            if (waitCounter < 100 && keyStates[1] == 6) {
                                changeState(STATE_COUNTDOWN, false);
                                waitCounter = 101;
                            }
                            break;

                        // Any key restores the saved state directly, whose images were kept while
                        // paused, and restarts the music with that state as the argument.
                        case STATE_PAUSED:
                            if (keyStates[1] != 0) {
                                state = savedState;
                                SoundPlayer.restartMusic(savedState);
                            }
                            break;

                        case STATE_HIGH_SCORES: {
                            if (keyStates[1] == 6) {
                                changeState(STATE_MAIN_MENU, false);
                            }
                            break;
                        }

                        // Confirm goes back to event selection for another race; the right soft
                        // key returns to the main menu.
                        case STATE_GAME_OVER: {
                            int key = keyStates[1];
                            switch (key) {
                                case 5: case 10:
                                    changeState(STATE_ITEM_MENU, false); // 赛事选择菜单
                                    break;
                                case 6:
                                    changeState(STATE_MAIN_MENU, false);
                                    break;
                                default: break;
                            }
                            break;
                        }

                        // Only the confirm actions 5 and 10 are handled. Pressing one on a page
                        // that is still typing reveals the whole page; pressing it on a finished
                        // page turns the page or moves on to the next segment.
                        case STATE_DIALOGUE: {
                            int key = keyStates[1];
                            if (key != 5 && key != 10) {
                                break;
                            }
                            int step = 0;
                            try {
                        	// The page-turn step and the end-of-segment step below both run on the
                        	// same press, and then the handler leaves with break.
                        	if(pageDone)
                        	{                       	
								// lineCount / linesPerPage is the last page number. With 7 lines,
								// for example, 7 / 3 = 2, so pages 0 to 2 exist.
								if(  lineCount != -1 && pageNum < lineCount / linesPerPage){//还有下一页
					        		pageNum++;
					        		pageDone = false;
					        	}
								
								// The whole segment has been shown. Either load the next form-feed
								// segment or, with nothing left, go to the loading state.
								if(lineIndex == lineCount - 1 ){//最后一行
					        		
									if(pendingText.equals("")){
							        	dialogText = null;	//及时释放
							        	changeState(STATE_LOADING, false);				        	
									}
									else if(!pendingText.equals(""))//还有剩余文本
									{
										dialogText = nextPageText();
									}
									// step only labels the log line printed if this handler
									// throws.
									step = 3;
					
						        	//清空index，开始其它一次性打印动作时使用.
								    linesPerPage = 0;
								    pageNum = 0;
								    lineIndex = 0;
							        charIndex = 0;
							        pageDone = false;                       
							        lineCount = 0;
							        lines = null;
							        lines = new String[20];
							        System.gc();                               				        
								        
								}
                                    
                                  break; 
                                  }
                                  // 本页未显示完：直接显示本页全部文字
                                  if(lineCount <= linesPerPage * (pageNum + 1)   ){
                                  	// Jumps lineIndex to the page's last line. With 3 lines per
                                  	// page, for example, page 1 and 5 lines in all gives 5 <= 6,
                                  	// so lineIndex becomes 4; with 8 lines it becomes 2 * 3 - 1 =
                                  	// 5.
                                  	lineIndex =  lineCount -1 ;
                                  }
                                  else{		                                 	
                                  	lineIndex =  (pageNum + 1) * linesPerPage -1 ;
                                  }
                                  step = 1;
                                  // Setting charIndex to the line's full length makes the next
                                  // paint show every row of the page complete.
                                  charIndex = lines[lineIndex].length();
                            } catch (Exception ex) {
                                System.out.println("dialog  error = " + ex + step);
                            }
                            break;
                        }

                        // Up and down choose among events 0 to 4. Confirm starts loading a race,
                        // and the right soft key goes back.
                        case STATE_ITEM_MENU: {
                            int key = keyStates[1];
                            switch (key) {
                                case 1: selectedItem = RandomUtil.prevIndex(0, 4, selectedItem); break;
                                case 2: selectedItem = RandomUtil.nextIndex(0, 4, selectedItem); break;
                                case 5: case 10: changeState(STATE_LOADING, false); break;
                                case 6: changeState(STATE_MAIN_MENU, false); break;
                                default: break;
                            }
                            break;
                        }

                        // The left action opens the website and then sets state to -1 so the loop
                        // ends; the right soft key returns to the main menu.
                        case STATE_MORE: {
                            int key = keyStates[1];
                            if (key == 5) {
                                openWebsite();
                                state = -1;
                            }
                            if (key == 6) {
                                changeState(STATE_MAIN_MENU, false);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                } catch (Exception inputEx) {
                    System.out.println("input error , ex = " + inputEx +
                        " mainState = " + state);
                }

                // errStep is not reset at the top of the loop, so it records the last stage number
                // assigned before a failure.
                errStep = 1;
                update();

                errStep = 2;
                repaint();

                errStep = 3;
                // serviceRepaints() returns only after the pending paint() has run, so painting
                // finishes before the next pass handles input.
                serviceRepaints();

                Thread.yield();

                // Sleeps off the rest of a 50 ms frame, about 20 frames a second. A 30 ms frame,
                // for example, sleeps 20 ms; a frame that takes 50 ms or longer does not sleep.
                long elapsed = System.currentTimeMillis() - loopStartTime;
                if (elapsed < 50L) {
                    try {
                        Thread.sleep(50L - elapsed);
                    } catch (InterruptedException ie) {
                        // 忽略中断
                    }
                }
            }
            // Reached only after a handler has set state to -1.
            MIDlet1.quit();
        } catch (Exception ex) {
            // An exception raised outside the input handler ends the loop and the thread without
            // calling MIDlet1.quit().
            System.out.println("run ex1===" + ex + "  ,bug ==" + errStep);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 游戏系统——初始化、存档
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 初始化所有参赛实体并加载比赛所需图片。
     */
    public final void initGame() {
        // Builds a fresh race: new rival and hurdle objects, reset starting positions, and all the
        // race images loaded. It also clears RandomUtil.loading, which the loading screen in
        // paint() checks.
        RandomUtil.loading = false;

        // 创建对手精灵
        for (int i = 0; i < rivals.length; i++) {
            // New objects are created on every call, so no rival or hurdle state carries over from
            // a previous race.
            rivals[i] = new Enemy();
        }

        // 创建栏杆精灵
        for (int i = 0; i < hurdles.length; i++) {
            hurdles[i] = new Actor();
        }

        // 玩家马初始位置
        horse.reset(20, 260);

        // 对手初始位置
        rivals[0].reset(20, 227, 0);
        rivals[1].reset(20, 293, 2);

        // 加载对手图像
        Enemy.loadImages(0);

        // 加载状态栏图片
        for (int i = 0; i < statusImages.length; i++) {
            statusImages[i] = loadImage("statusbar/s" + i);
        }

        // 加载栏杆图像
        for (int i = 0; i < Actor.actorImages.length; i++) {
            // Loads one data set for each slot of Actor.actorImages.
            Actor.loadActorData(i);
        }

        // 加载玩家马图像
        Player2.loadImages(0);

        // 加载地面图像
        Ground.loadGround();
    }

    /** 将分数持久化到 RMS。 */
    private static void saveBookmark(String recordStoreName) {
    	  // Serializes the four scores, lowest first, as 16 bytes, and writes them into record 1
    	  // of the named store, creating the store when it is missing. On failure it logs the
    	  // error and closes the store if it was opened.
    	  ByteArrayOutputStream baos = null;   
          DataOutputStream dos = null;   
          RecordStore recordStore = null;   
        byte[] bytes;   
        try {   
          baos = new ByteArrayOutputStream();   
          dos = new DataOutputStream(baos);   
          dos.writeInt(scores[0]);   // 写档案   
          dos.writeInt(scores[1]);   
          dos.writeInt(scores[2]);  
          dos.writeInt(scores[3]);  
          bytes = baos.toByteArray();   
          baos.close(); // 记得关闭   
          dos.close(); // 记得关闭   
          // Passing true creates the store on first use. The first record added to a new store
          // gets ID 1, which is the ID that later calls to setRecord(1, ...) and the constructor's
          // read expect.
          recordStore = RecordStore.openRecordStore(recordStoreName, true);   
                 //如果 RMS 中的纪录是空的, 则新增一笔   
          if (recordStore.getNumRecords() == 0) {   
            recordStore.addRecord(bytes, 0, bytes.length);   
          }   
          else {   
            recordStore.setRecord(1,bytes,0,bytes.length);   
          }   
          recordStore.closeRecordStore(); // 关闭该record   
        } catch (Exception ex) {   
          System.out.println("saveBookmark err----"+ex);   
          // The store is closed here only when the failure happened after it was opened.
          try {
            if (recordStore != null) {
              recordStore.closeRecordStore();
            }
          } catch (Exception e) {
          }
        }   
    }

    /**
     * Takes the text up to the first form feed '\f', strips its header, and returns it, keeping
     * the rest in pendingText. For example, "01：A\f02：B" returns "A" and leaves "02：B"; the next
     * call finds no form feed, stops at the last character, and returns "B", leaving pendingText
     * empty.
     */
    private static String nextPageText() {
        for (int i = 0; i < pendingText.length(); i++) {
            if (pendingText.charAt(i) == '\f') {
                String page = pendingText.substring(0, i);
                pendingText = pendingText.substring(i + 1);
                return getPartOfHeadId(page);
            }
            if (i == pendingText.length() - 1) {
                String page = pendingText.substring(0);
                pendingText = "";
                return getPartOfHeadId(page);
            }
        }
        // Reached only when pendingText is empty, which this line passes through the header step.
        pendingText = getPartOfHeadId(pendingText);
        return pendingText;
    }

    /**
     * Strips a numeric header that ends at the full-width colon '：'. "12：Hi", for example, gives
     * "Hi". Text with no colon, or with the colon as its first character, is logged and returned
     * whole.
     */
    private static String getPartOfHeadId(String text) {
        int sep = text.indexOf("：");
        if (sep <= 0) {
            System.out.println("getPartOfHeadId err!!!!");
            return text;
        }
        // If the characters before the colon are not an integer, parseInt throws
        // NumberFormatException, which propagates to the caller.
        Integer.parseInt(text.substring(0, sep));
        return text.substring(sep + 1);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 打字机效果（对白界面）
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 每帧逐个字符绘制对白。
     * 每次显示 3 行，按键后翻页。
     */
    private void drawTypewriter(
            Graphics g, String text,
            int textColor, int bgColor,
            int defaultAlign, int defaultX,
            int yStart, int yOffset) {

        // Runs on each paint of the dialogue screen. On the first call for a text it wraps the
        // text into lines; on every call it reveals one more character of the current line, and at
        // a line's end it moves to the next line of the page or marks the page as done. The rows
        // of the current page are drawn with an outline.
        linesPerPage = 3;

        // ── 自动换行分段 ────────────────────────────
        if (lineCount == 0) {
            // Wrapping runs once per text: it fills lines and sets lineCount, which stays non-zero
            // until the dialogue handler resets it.
            Font f = font;
            int width = 100;
            String remaining = text;
            int pos = 1;
            int currentLine = 0;

        	try {
                while (!remaining.equals("")) {
    
    				    // An explicit newline is used only if the text before it fits within the
    				    // 100 px width; otherwise the line is wrapped by width like text with no
    				    // newline.
    				    int nextLineBreak = remaining.indexOf("\n");    
    		    		if(	//每次都对比string.indexOf(\n)
    		    			nextLineBreak > 0
    		    			&&
    		    			f.stringWidth(remaining.substring(0, nextLineBreak - 1)) >= width
    		    			){
    		    			nextLineBreak  	= -1;	//处理为自动换行	    			
    		    		}
    		    		
    		    		
    				    if( nextLineBreak == -1)	//没有换行符，或者一行放不下
    				    {
                    // Once the running guess passes the end of the text, the rest of the text
                    // becomes the last line.
                    if (pos > remaining.length()) {
                            pos = remaining.length();
                        } else {
    				      int theIndex = pos;
    	    		      int step = 0;

                        // pos carries over from the previous line as a starting guess. The search
                        // steps back if the guess is too wide and forward if it fits.
                        if (f.stringWidth(remaining.substring(0, theIndex)) > width) {
                            step = -1;
                        } else {
                            step = 1;
                        }
                        
    			        	if(theIndex < remaining.length()){
    			        		
    					      // Stops at the longest prefix that fits. With 12 px glyphs, for
    					      // example, 8 characters take 96 px and 9 take 108 px, so a search
    					      // starting at 1 stops at 8; the next line then starts its search at
    					      // 8 and needs no steps.
    					      while ( f.stringWidth(remaining.substring(0, theIndex)) > width
    					         || f.stringWidth(remaining.substring(0, theIndex + 1)) <= width) {
    					        theIndex += step;
    					        // Stops the search at the end of the text, whose whole remainder
    					        // then forms the line.
    					        if (theIndex == remaining.length()) {
    					          break;
    					          }
    				      	}	
    				      }
    				      pos = theIndex;
    				    	}
    				    }
    				    else {
    				        pos = nextLineBreak;
    				    }
    					
    				    // lineCount is updated after each line, so it equals the number of lines
    				    // stored even if wrapping throws partway through.
    				    currentLine++;
                        lineCount = currentLine;
                        lines[currentLine - 1] = remaining.substring(0, pos);
    				    if (pos == remaining.length())
    				    {
    		    			remaining = "";
    				    }
                    else {
                        remaining = remaining.substring(pos);
                        // Drops the newline that ended the line, so the next line does not start
                        // with it.
                        if (remaining.substring(0, 1).equals("\n")) {
                            remaining = remaining.substring(1);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("getSubsection:" + e);
            }
        }
        // ── 打字机逐字逻辑 ───────────────────────
        if (charIndex >= lines[lineIndex].length()) {
            // The last line of page p has index 3p + 2 when linesPerPage is 3. Below that index,
            // the next line starts from its first character; at that index, the page is marked
            // done.
            if (lineIndex < linesPerPage - 1 + pageNum * linesPerPage) {
                lineIndex++;
                charIndex = 0;
            } else {
                pageDone = true;
            }
            // Past the final line, the last line is kept fully shown and the page is marked done.
            if (lineIndex >= lineCount) {
                lineIndex = lineCount - 1;
                charIndex = lines[lineIndex].length();
                pageDone = true;
            }
        } else {
            // Reveals one more character per call, which with one paint per frame is about 20
            // characters a second.
            charIndex++;
        }

        String partial = lines[lineIndex].substring(0, charIndex);
        int lineOffset = lineIndex % linesPerPage;

        // 绘制本页之前已完成的行
        for (int i = 0; i < lineOffset; i++) {
            // Earlier rows of the page are drawn in full, each spaced 3 px more than the font
            // height.
            drawOutlinedText(g, lines[i + pageNum * linesPerPage],
                0, 16773120, 69,
                125 + i * (font.getHeight() + 3), 20);
        }
        // 绘制本页当前正在打字的行
        drawOutlinedText(g, partial,
            0, 16773120, 69,
            125 + lineOffset * (font.getHeight() + 3), 20);
    }

    /** 绘制带 1 px 黑色描边的文字。 */
    private static void drawOutlinedText(Graphics g, String text,
            int fillColor, int outlineColor, int x, int y, int anchor) {
        // Draws the text in black at the eight one-pixel offsets around (x, y) to form an outline,
        // then draws it once in 0xFFF000 at (x, y) on top.
        g.setColor(0);
        g.drawString(text, x - 1, y - 1, 20);
        g.drawString(text, x - 1, y + 1, 20);
        g.drawString(text, x + 1, y - 1, 20);
        g.drawString(text, x + 1, y + 1, 20);
        g.drawString(text, x - 1, y,     20);
        g.drawString(text, x + 1, y,     20);
        g.drawString(text, x,     y - 1, 20);
        g.drawString(text, x,     y + 1, 20);
        g.setColor(0xFFF000);
        g.drawString(text, x, y, 20);
    }

    /**
     * Passes the channel page's address to the platform through
     * MIDlet1.instance.platformRequest(). ConnectionNotFoundException is logged; the callers end
     * the game loop either way.
     */
    private static void openWebsite() {
        try {
            MIDlet1.instance.platformRequest("http://www.portal.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException ex) {
            System.out.println("访问网站出错" + ex);
        }
    }
}
