/*
 * Runs the game's main loop on its own thread and holds all shared game state: settings,
 * high-score tables and saved progress are static fields that TheMIDlet reads and writes. initGame
 * must run before showScreen, which starts the loop. Each frame of at least 40 ms updates and
 * paints the screen that screenState selects. If a screen has set pendingAction, the same thread
 * then switches screens. Key events either drive a modal dialog drawn by paint, whose confirmation
 * sends a text message, or are stored in keyCode, keyHeld and gameAction for the screens to poll.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable{

  private TheMIDlet midlet;
  private boolean running;
  private boolean paused;
  public short frameDelta;
  private long frameStart;
  public short lastDelta;
  public long timeStamp;
  /**
   * Selects the active screen for both update and paint: 0 gameplay, 1 splash screen, 2 high-score
   * entry, 3 level intro.
   */
  public byte screenState;
  private boolean painted;
  public boolean resumed;
  public boolean showingMessage;
  public boolean saveRequested;
  public boolean reloadRequested;
  public boolean languageSelected;
  /**
   * Screens set this to request a transition, and -1 means none. run handles it after painting and
   * then resets it to -1, so what each value means depends on screenState at that moment.
   */
  public byte pendingAction;
  public int keyCode;
  public int keyHeld;
  public int gameAction;
  public static SoundPlayer audio;
  /**
   * Sizes the three score arrays and the name table. defaultRecords has one row more than this,
   * and that last row's name becomes the default playerName.
   */
  public static final byte highScoreCount = 14;
  public TextRenderer textRenderer;
  private Image fontImage;
  private GameScreen gameScreen;
  private SplashScreen splashScreen;
  private HighScoreEntry scoreEntry;
  public static byte language;
  public static byte soundMode;
  public static boolean vibrateOn;
  public static byte level;
  public static byte bonus;
  public static byte savedLevel;
  public static int savedScore;
  public static byte savedLives;
  public static int savedNextLife;
  public static int[] highScores = new int[highScoreCount];
  public static int[] highScoreLevels = new int[highScoreCount];
  public static int[] highScoreFinished = new int[highScoreCount];
  public static StringBuffer[] playerNames = new StringBuffer[highScoreCount];
  public static StringBuffer playerName = new StringBuffer();
  /**
   * Rows of name, score, level and finished flag, parsed with Integer.parseInt in
   * loadDefaultRecords. Leading zeros parse away, so "09000" becomes 9000.
   */
  public static final String[][] defaultRecords ={ 
      {" ","15000","00","0"},
      {" ","14500","00","0"},
      {" ","14000","00","0"}, 
      {" ","13000","00","0"},
      {" ","12000","00","0"},
      {" ","11000","00","0"},
      {" ","10000","00","0"},
      {" ","09000","00","0"},
      {" ","08000","00","0"},
      {" ","07000","00","0"},
      {" ","06000","00","0"},
      {" ","05000","00","0"},
      {" ","04000","00","0"},
      {" ","03500","00","0"},
      {"    ","03000","00","0"}};
  public static int finalScore;
  public static boolean gameFinished = false;
  public static boolean fastDevice = false;
  private int loopIndex;
  public String[] messages;

  public GameCanvas(TheMIDlet midlet){
    this.midlet=midlet;
    setFullScreenMode(true);
  }

  public String smsPort="";
  public String smsNumber="";

  /**
   * The name buffers are created before loadConfig because loadConfig appends into them. If no
   * stored config can be read, defaults are set and saved at once so the next start finds a
   * record. Any exception silently skips the remaining setup steps, but the splash screen is still
   * created so the loop has a screen to drive.
   */
  public final void initGame(){
    smsPort=midlet.getAppProperty("SmsCon");
    smsNumber=midlet.getAppProperty("SmsNum");
    screenWidth = getWidth();
    screenHeight = getHeight();
    audio=new SoundPlayer(this);
    try{
      playerName = new StringBuffer();
      for(loopIndex=0;loopIndex<highScoreCount;loopIndex++){
        playerNames[loopIndex] = new StringBuffer();
      }
      loadFont();
      if(!TheMIDlet.loadConfig()){
        resetDefaults();
        TheMIDlet.saveConfig();
      }
      updateAudio();
      loadWords();
      resetBonus();
    }catch(Exception e){
    }
    splashScreen = new SplashScreen(this,0);
    screenState = 1;
    splashScreen.enterState(0);
    pendingAction = -1;
    painted = false;
    resumed = false;
  }

  /**
   * Starts the loop thread before making the canvas current, so updates may begin before the
   * canvas is shown.
   */
  public final void showScreen(){
    startThread();
    paused = false;
    Display.getDisplay(midlet).setCurrent(this);
  }

  private synchronized void startThread(){
    running = true;
    new Thread(this).start();
  }

  public final void stopThread(){
    running = false;
  }

  public final void run(){
    TheMIDlet.running=true;
    frameStart = System.currentTimeMillis();
    while(running){
      // frameDelta is the time since the previous pass's timestamp, and that time includes the
      // previous pass's sleep. Short frames are padded to 40 ms: if 15 ms have passed, the thread
      // sleeps 25 ms.
      frameDelta = (short)(System.currentTimeMillis() - frameStart);
      if(frameDelta > 0){
        frameStart = System.currentTimeMillis();
      }
      if(frameDelta < 40){
        try{
          Thread.sleep(40-frameDelta);
        }catch(Exception e){
        }
      }
      switch(screenState){
        case 0:
          gameScreen.update();
          break;
        case 1:
          splashScreen.update();
          break;
        case 2:
          scoreEntry.update();
          break;
        case 3:
          gameScreen.updateIntro();
      }
      // paint draws the screens only after at least one update has run since the last transition.
      painted = true;
      repaint();
      // serviceRepaints blocks until paint has run, so the transition code below never swaps
      // screens while paint is using them.
      serviceRepaints();
      if(pendingAction != -1){
        System.out.println();
        // Other code only sets the save and word-reload flags; the work is done here, and only on
        // a pass where some pendingAction is also set.
        if(saveRequested){
          TheMIDlet.saveConfig();
          updateAudio();
          saveRequested = false;
        }
        if(reloadRequested){
          loadWords();
          reloadRequested = false;
        }
        switch(screenState){
          case 0:
            // Action 2 advances a level. When nextLevel returns false, the action becomes 1, so
            // the same pass ends the game and opens high-score entry.
            if(pendingAction == 2){
              if(gameScreen.nextLevel()){
                screenState = 3;
              }else{
                pendingAction = 1;
              }
            }
            // Actions 0 and 1 end the game: 0 returns to the splash menu and 1 goes to high-score
            // entry.
            if(pendingAction < 2){
              gameScreen.finishGame();
              gameScreen = null;
              if(pendingAction == 0){
                splashScreen = new SplashScreen(this,1);
                splashScreen.enterState(1);
                screenState = 1;
              }
              if(pendingAction == 1){
                scoreEntry = new HighScoreEntry(this);
                scoreEntry.enter();
                screenState = 2;
              }
            }
            break;
          case 1:
            // Action 10 restarts the splash screen in state 0 without leaving it. Actions 0 and 1
            // start a game, passed to initGame as its mode. Action 2 stops audio and quits.
            if(pendingAction == 10){
              splashScreen.enterState(0);
              break;
            }else if((pendingAction == 0) ||
                     (pendingAction == 1)){
              splashScreen = null;
              gameScreen = new GameScreen(this);
              gameScreen.initGame(pendingAction);
              gameScreen.nextLevel();
              screenState = 3;
            }
            if(pendingAction == 2){
              audio.stop();
              splashScreen = null;
              midlet.quit();
              running = false;
            }
            break;
          // Any action during high-score entry returns to the splash menu.
          case 2:
            scoreEntry = null;
            splashScreen = new SplashScreen(this,1);
            splashScreen.enterState(1);
            screenState = 1;
            break;
          // Any action during the intro ends it and starts play of the current level.
          case 3:
            gameScreen.leaveGame();
            gameScreen.initLevel();
            screenState = 0;
        }
        // Clearing keyHeld drops a key that was still held across the transition. Resetting
        // frameStart keeps the time spent on the transition out of the next frame's delta.
        pendingAction = -1;
        keyHeld = 0;
        painted = false;
        System.gc();
        frameStart = System.currentTimeMillis();
      }
      Thread.yield();
      audio.playPending();
    }
  }

  public int screenWidth;
  public int screenHeight;
  /**
   * Only 0 and 1 are used; page 1 shows dialog rows from index 4 on.
   */
  public int scrollPage = 0;//滚屏页码
  public Font font = Font.getFont(Font.FACE_MONOSPACE,
                                  Font.STYLE_BOLD,Font.SIZE_LARGE);

  /**
   * While a dialog is open, only the dialog is drawn and no screen is painted. The dialog fills an
   * 80 px band ending 20 px above the bottom, shows four 20 px rows per page, and has a 20 px
   * button bar below it.
   */
  public final void paint(Graphics g){
    if(dialogType != -1){
      g.setColor(0xdddddd);//背景色
      g.fillRect(0,this.screenHeight - 100,this.screenWidth,80);
      g.setColor(0x000000);//前景色
      g.drawRect(0,this.screenHeight - 100,this.screenWidth - 1,79);
      g.setColor(0xffffff);
      g.drawRect(1,this.screenHeight - 100+1,this.screenWidth - 3,77);
      int pageRows = 4;
      // On page 1 the rows from index 4 on are shown. Dialog 3 has 7 rows, so pageRows is 3 and
      // rows 4 to 6 are drawn.
      if(scrollPage == 1){
        pageRows = dialogTexts[dialogType].length - 4;
      }      
      g.setColor(0x000000);
      for(int index=0;index<pageRows;index++){
        // The bounds check stops page 0 of dialog 0, which has only 3 rows, from indexing past the
        // end of its array.
        if(index+(scrollPage == 1 ? 4 : 0) <
           dialogTexts[dialogType].length){
          g.drawString(dialogTexts[dialogType][index+(scrollPage == 1 ? 4 : 0)],
                       this.screenWidth / 2,this.screenHeight-100+4+
                       index*20,Graphics.HCENTER | Graphics.TOP);
        }
      }
      switch(dialogType){
        case 0: 
          g.setColor(0xdddddd);//背景色
          g.fillRect(0,this.screenHeight-20,50,20);
          g.setColor(0x000000);//前景色
          g.drawRect(0,this.screenHeight-20,50,20);
          g.setColor(0xffffff);
          g.drawRect(1,this.screenHeight-20+1,48,18);
          g.setColor(0xdddddd);//背景色
          g.fillRect(this.screenWidth-50,this.screenHeight-20,50,20);
          g.setColor(0x000000);//前景色
          g.drawRect(this.screenWidth-50,this.screenHeight-20,50,20);
          g.setColor(0xffffff);
          g.drawRect(this.screenWidth-50 + 1,this.screenHeight-20+1,48,18);
          g.setColor(0x000000);
          g.drawString("确定",this.screenWidth-25,this.screenHeight-3,
                       Graphics.HCENTER | Graphics.BOTTOM);
          break;
        case 1:
          g.setColor(0xdddddd);//背景色
          g.fillRect(0,this.screenHeight-20,this.screenWidth,20);
          g.setColor(0x000000);//前景色
          g.drawRect(0,this.screenHeight-20,this.screenWidth,20);
          g.setColor(0xffffff);
          g.drawRect(1,this.screenHeight-20+1,this.screenWidth-2,18);
          g.setColor(0x000000);
          g.drawString("察看积分",this.screenWidth-2,this.screenHeight-3,
                       Graphics.RIGHT | Graphics.BOTTOM);
          g.drawString("返回",2,this.screenHeight-3,
                       Graphics.LEFT | Graphics.BOTTOM);
          break;
        case 2:
          g.setColor(0xdddddd);//背景色
          g.fillRect(0,this.screenHeight-20,50,20);
          g.setColor(0x000000);//前景色
          g.drawRect(0,this.screenHeight-20,50,20);
          g.setColor(0xffffff);
          g.drawRect(1,this.screenHeight-20+1,48,18);
          g.setColor(0xdddddd);//背景色
          g.fillRect(this.screenWidth-50,this.screenHeight-20,50,20);
          g.setColor(0x000000);//前景色
          g.drawRect(this.screenWidth-50,this.screenHeight-20,50,20);
          g.setColor(0xffffff);
          g.drawRect(this.screenWidth-50 + 1,this.screenHeight-20+1,48,18);
          g.setColor(0x000000);
          g.drawString("继续",25,this.screenHeight-3,
                       Graphics.HCENTER | Graphics.BOTTOM);
          g.drawString("确定",this.screenWidth-25,this.screenHeight-3,
                       Graphics.HCENTER | Graphics.BOTTOM);
          break;
        case 3:
          g.setColor(0xdddddd);//背景色
          g.fillRect(0,this.screenHeight-20,50,20);
          g.setColor(0x000000);//前景色
          g.drawRect(0,this.screenHeight-20,50,20);
          g.setColor(0xffffff);
          g.drawRect(1,this.screenHeight-20+1,48,18);
          g.setColor(0xdddddd);//背景色
          g.fillRect(this.screenWidth-50,this.screenHeight-20,50,20);
          g.setColor(0x000000);//前景色
          g.drawRect(this.screenWidth-50,this.screenHeight-20,50,20);
          g.setColor(0xffffff);
          g.drawRect(this.screenWidth-50 + 1,this.screenHeight-20+1,48,18);
          g.setColor(0x000000);
          g.drawString("继续",25,this.screenHeight-3,
                       Graphics.HCENTER | Graphics.BOTTOM);
          g.drawString("确定",this.screenWidth-25,this.screenHeight-3,
                       Graphics.HCENTER | Graphics.BOTTOM);
          break;
      }      
      return;
    }
    // Draws nothing until the loop has updated the current screen at least once.
    if(!painted) return;
    // During a transition a fixed 128 by 149 area is filled instead. messages[43] is drawn once if
    // showingMessage was set, and the flag is cleared after drawing.
    if(pendingAction != -1){
      g.setColor(0,0,128);
      g.fillRect(0,0,128,149);
      if(showingMessage){
        textRenderer.drawCenteredText(messages[43],
                                      (149 - textRenderer.lineHeight)/2,g);
        showingMessage = false;
      }
      return;
    }
    switch(screenState){
      case 0:
        gameScreen.draw(g);
        break;
      case 1:
        splashScreen.paint(g);
        break;
      case 2:
        scoreEntry.paint(g);
        break;
      case 3:
        gameScreen.drawIntro(g);
    }
  }

  /**
   * Sends the given text to smsNumber over a message connection. Any exception, including a
   * security refusal from Connector.open, returns false instead of propagating.
   */
  private boolean sendSms(String message)
  {
    MessageConnection conn = null;
    try {
      conn = (MessageConnection) Connector.open("sms://" + smsNumber); // Message address
      TextMessage mensaje;
      mensaje = (TextMessage) conn.newMessage("text"); // Alloc message type
      mensaje.setPayloadText(message);
      conn.send(mensaje); // Send
      return true;
    }catch (Exception e) {
      return false;
    }
  }

  public String[][] dialogTexts = {{"游戏中按＃键可","以获得特别的功","能，试试哦！"},
                           {"参看一下龙虎榜","吧，看看有多少","人的成绩比您更","发烧，超赶前人","，誓夺第一！玩","家龙虎榜2元。"},
                           {"关卡很难吧？玩","游戏总是死亡？","原地复活可以使","角色继续当前的","游戏，试试吧！","原地复活2元。"},
                           {"游戏太难了？您","可以选择直接过","关哦，更多的乐","趣都隐藏在后面","的关卡中哦，试","试吧！直接通过","本关2元！"}};
  /**
   * -1 means no dialog is shown. Otherwise the value indexes dialogTexts and selects both the
   * button layout in paint and the key handling in keyPressed.
   */
  public int dialogType = -1;

  /**
   * While a dialog is visible it takes every key press, so the screens see no keys until it
   * closes.
   */
  public final void keyPressed(int key){
    if(dialogType != -1){
      switch(dialogType){
        case 0:
          if(key == -22 || key == 22){
            dialogType = -1;
          }
          break;
        case 1:
          if(key == -22 || key == 22){//确认
            // The text sent is smsPort, read from the SmsCon property. On failure the splash menu
            // is shown again; in both cases the dialog closes.
            if(!sendSms(this.smsPort)){//如发送失败
              this.splashScreen.state = 100;
              this.splashScreen.showMenu(this.messages,15,8,2);
              this.splashScreen.needsRedraw = true;
              this.splashScreen.pauseFrames = 5;
            }
            this.splashScreen.needsRedraw = true;
            dialogType = -1;
          }
          if(key == -21 || key == 21){
            this.splashScreen.state = 100;
            this.splashScreen.showMenu(this.messages,15,8,2);
            this.splashScreen.needsRedraw = true;
            this.splashScreen.pauseFrames = 5;
            dialogType = -1;
          }
          break;
        case 2://发送原地复活
          if(key == -22 || key == 22){//确认
            // Only a successful send restores lives to 5 and rebuilds the board for the current
            // level; the dialog closes either way.
            if(sendSms(this.smsPort)){
              this.gameScreen.lives = 5;
              this.gameScreen.resetPlayer();
              this.gameScreen.layoutGrid();
              this.gameScreen.board.setStage(level);
              this.gameScreen.board.refresh();
              this.gameScreen.startMenu(0,4);
            }
            dialogType = -1;
          }
          if(key == -21 || key == 21){//继续
            // Declining ends the game: action 1 leads to high-score entry, and showingMessage
            // makes the transition frame draw messages[43] once.
            this.pendingAction = 1;
            showingMessage = true;
            dialogType = -1;
          }
          break;
        case 3://过当前关卡
          if(key == -22 || key == 22){
            if(sendSms(this.smsPort)){//如发送成功
             // Action 2 makes the loop advance to the next level.
             this.pendingAction=2;
            }
            dialogType = -1;
          }
          if(key == -21 || key == 21){
            dialogType = -1;
          }
          break;
      }      
      // After the dialog's own keys are handled, '2' and '8' turn the page. Page 1 is reachable
      // only when the dialog has more than 4 rows.
      switch(key){
        case '2':
          if(scrollPage == 1) scrollPage = 0;
          return;
        case '8':
          if(scrollPage == 0){
            if(this.dialogTexts[dialogType].length > 4){
              scrollPage = 1;
            }
          }
          return;
      }
      // check game action keys
      int gameAction = 0;
      // Codes 21, -21, 22 and -22 are not mapped to game actions, so they never scroll.
      // getGameAction throws for codes that are not valid keys, which leaves gameAction at 0.
      if (key != -22 && key != 22) {
        if (key != -21 && key != 21) {
          try{
            gameAction = getGameAction(key);
          }catch(Exception e){
          }
        }
      }
      switch (gameAction) {
        case UP:
          if(scrollPage == 1){
            scrollPage = 0;
          }
          break;
        case DOWN:
          if(scrollPage == 0){
            if(this.dialogTexts[dialogType].length > 4){
              scrollPage = 1;
            }
          }
          break;
      }
      return;
    }
    // Both signs of 21 and 22 are stored as the negative code, so screens compare against a single
    // value.
    keyCode = key;
    if(keyCode == 21 || keyCode == 22)
      keyCode = -keyCode;
    try{
      gameAction = getGameAction(key);
    }catch(Exception e){
    }
    // keyHeld stays 1 until keyReleased runs or a screen transition clears it.
    keyHeld = 1;    
  }

  public final void keyReleased(int key){
    keyHeld = 0;
    keyCode = 0;
    gameAction = 0;
  }
  
  /**
   * Sets soundMode to 0 and stops audio while the canvas is hidden. Gameplay opens its menu, and
   * the splash screen's box is reset to fixed sizes for states 100 to 112.
   */
  public final void hideNotify(){
    paused = true;
    soundMode=0;
    updateAudio();
    if(screenState == 0){
      gameScreen.menuOpen = true;
    }
    if(screenState == 1){
      if(splashScreen.state == 100){
        splashScreen.showMenu(messages,15,8,0);
      }else if(splashScreen.state == 110){
        splashScreen.setBox(126,2,125);
      }else if(splashScreen.state == 111){
        splashScreen.setBox(126-4,1,
                             splashScreen.font.lineHeight * 7 + 3 + 2);
      }else if(splashScreen.state == 112){
        splashScreen.setBox(126-8,42,88);
      }
    }
  }

  /**
   * Acts only after a hide: it marks resumed and, during gameplay, opens the menu with delay 0.
   * Only showScreen clears paused.
   */
  public final void showNotify(){
    if(paused){
      resumed = true;
      if(screenState == 0){
        gameScreen.menuOpen = true;
        gameScreen.delay = 0;
      }
    }
  }

  /**
   * Loads the font only while textRenderer is null; exceptions are swallowed.
   */
  private void loadFont(){
    try{
      if(textRenderer == null){
        textRenderer = new TextRenderer();
        fontImage = Image.createImage("/fnice.png");
        textRenderer.load(fontImage,"/fnice.bin");
      }
    }catch(Exception e){
    }
  }

  /**
   * Draws soft-key labels on a fixed 128 by 149 layout: 17 px bars at y 132, with the left label
   * aligned from x 2 and the right label right-aligned at x 128. A null label skips its bar.
   */
  public final void drawSoftKeys(String leftString,String rightString,
                                 Graphics g){
    g.setFont(font);
    g.setClip(0,0,128,149);
    g.setColor(0x218C);
    if(leftString != null){
      g.fillRect(0,132,60,17);
      g.setColor(0xffffff);
      g.drawString(leftString,2,132,Graphics.TOP | Graphics.LEFT);
    }
    // The colour is set again because drawing the left label left it white.
    g.setColor(0x218C);
    if(rightString != null){
      g.fillRect(70,132,60,17);
      g.setColor(0xffffff);
      g.drawString(rightString,128,132,Graphics.TOP | Graphics.RIGHT);
    }
  }

  /**
   * Default settings used when no config could be loaded: default scores, soundMode 7, vibration
   * on, language 0 and no saved progress.
   */
  private static void resetDefaults(){
    loadDefaultRecords();
    soundMode = 7;
    vibrateOn = true;
    language = 0;
    bonus = 0;
    clearSavedValues();
  }

  /**
   * Needs the name buffers that initGame creates. Row highScoreCount, the extra last row, supplies
   * playerName.
   */
  public static void loadDefaultRecords(){
    for(byte index=0;index<highScoreCount;index++){
      playerNames[index].setLength(0);
      playerNames[index].append(defaultRecords[index][0]);
      highScores[index]=Integer.parseInt(defaultRecords[index][1]);
      highScoreLevels[index]=Integer.parseInt(defaultRecords[index][2]);
      highScoreFinished[index]=Integer.parseInt(defaultRecords[index][3]);
    }
    playerName.setLength(0);
    playerName.append(defaultRecords[highScoreCount][0]);
  }

  /**
   * All four saved-progress fields are set to -1 together, and saveConfig writes them as they are.
   */
  public static void clearSavedValues(){
    savedLevel=-1;
    savedScore=-1;
    savedLives=-1;
    savedNextLife=-1;
  }

  /**
   * A soundMode of 0 stops playback first. A non-zero mode requests track 5 only when a splash
   * screen exists and is not in state 0.
   */
  public final void updateAudio(){
    if(soundMode == 0){
      audio.stop();
    }
    audio.setEnabled(soundMode);
    if(soundMode != 0 && splashScreen != null)
      if(splashScreen.state != 0)
        audio.requestTrack(5);
  }

  /**
   * Replaces messages with the first 142 strings of /words.bin. Entries stay null if the resource
   * is shorter or cannot be read.
   */
  public final void loadWords(){
    if(language == -1){
      loopIndex = 0;
    }else{
      loopIndex = language;
    }
    messages = midlet.readStrings("/words.bin",142);
  }

  /**
   * Only sets the flag; run performs the reload on the loop thread at the next transition.
   */
  public final void applyLanguage(){
    reloadRequested = true;
  }

  private static void resetBonus(){
    bonus = 0;
  }
  
}
