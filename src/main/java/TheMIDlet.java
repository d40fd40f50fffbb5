/*
 * Starts the game and stores its data. startApp builds and shows the GameCanvas once, guarded by
 * the static running flag that the canvas loop sets. saveConfig and loadConfig copy GameCanvas's
 * static settings, high-score tables and saved progress to and from a single record-store record,
 * field by field in one fixed order. The other static helpers supply random numbers, string tables
 * from resources, vibration and pixel shading to the rest of the game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TheMIDlet extends MIDlet {
  private GameCanvas gameCanvas;
  public static boolean running;
  private static Display display;
  private static RecordStore recordStore  = null;
  private static Random random= new Random();

  /**
   * The loop thread sets running, so a later startApp call does not build a second canvas.
   */
  public void startApp(){
    if(!running){
      display=Display.getDisplay(this);
      gameCanvas = new GameCanvas(this);
      gameCanvas.initGame();
      gameCanvas.showScreen();
    }
  }

  public void pauseApp(){
  }

  public final void quit(){
    notifyDestroyed();
  }

  /**
   * Clearing the loop flag ends the loop after its current pass. Settings are saved only when
   * destruction is unconditional.
   */
  public void destroyApp(boolean unconditional){
    gameCanvas.stopThread();
    if(unconditional){
      TheMIDlet.saveConfig();
    }
  }

  /**
   * The store is deleted and recreated so it holds exactly one record, which a new store numbers
   * 1, the id loadConfig reads. Field order and types must match loadConfig exactly. Any exception
   * returns false.
   */
  public static boolean saveConfig(){
    try{
      if(RecordStore.listRecordStores()!=null){
        RecordStore.deleteRecordStore("CfgDataCP");
      }
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      recordStore = RecordStore.openRecordStore("CfgDataCP",true);      
      for(byte index=0;index<GameCanvas.highScoreCount;index++){
        dataOutputStream.writeUTF(GameCanvas.playerNames[index].toString());
        dataOutputStream.writeInt(GameCanvas.highScores[index]);
        dataOutputStream.writeByte(GameCanvas.highScoreLevels[index]);
        dataOutputStream.writeByte(GameCanvas.highScoreFinished[index]);
      }
      dataOutputStream.writeUTF(GameCanvas.playerName.toString());
      dataOutputStream.writeByte(GameCanvas.soundMode);
      dataOutputStream.writeBoolean(GameCanvas.vibrateOn);
      dataOutputStream.writeByte(GameCanvas.language);
      dataOutputStream.writeByte(GameCanvas.bonus);
      dataOutputStream.writeByte(GameCanvas.savedLevel);
      dataOutputStream.writeInt(GameCanvas.savedScore);
      dataOutputStream.writeByte(GameCanvas.savedLives);
      dataOutputStream.writeInt(GameCanvas.savedNextLife);
      dataOutputStream.close();
      byte[] config = byteArrayOutputStream.toByteArray();
      recordStore.addRecord(config,0,config.length);
      recordStore.closeRecordStore();
      return true;      
    }catch(Exception e){
    }
    return false;    
  }
  
  /**
   * Reads record 1 in the order saveConfig wrote it. An empty store makes getRecord throw, so the
   * store is closed and false is returned, and initGame then writes defaults.
   */
  public static boolean loadConfig(){
    try{
      DataInputStream dataInputStream;
      ByteArrayInputStream byteArrayInputStream;
      byte[] config;
      if(RecordStore.listRecordStores()!=null){
        recordStore = RecordStore.openRecordStore("CfgDataCP",true);
        config = recordStore.getRecord(1);
        byteArrayInputStream = new ByteArrayInputStream(config);
        dataInputStream = new DataInputStream(byteArrayInputStream);
        for(byte index=0;index<GameCanvas.highScoreCount;index++){
          GameCanvas.playerNames[index].setLength(0);
          GameCanvas.playerNames[index].append(dataInputStream.readUTF());
          GameCanvas.highScores[index]=dataInputStream.readInt();
          GameCanvas.highScoreLevels[index]=dataInputStream.readByte();
          GameCanvas.highScoreFinished[index]=dataInputStream.readByte();
        }
        GameCanvas.playerName.setLength(0);
        GameCanvas.playerName.append(dataInputStream.readUTF());
        GameCanvas.soundMode=dataInputStream.readByte();
        GameCanvas.vibrateOn=dataInputStream.readBoolean();
        GameCanvas.language=dataInputStream.readByte();
        GameCanvas.bonus=dataInputStream.readByte();
        GameCanvas.savedLevel=dataInputStream.readByte();
        GameCanvas.savedScore=dataInputStream.readInt();
        GameCanvas.savedLives=dataInputStream.readByte();
        GameCanvas.savedNextLife=dataInputStream.readInt();
        dataInputStream.close();
        recordStore.closeRecordStore();
        return true;
      }
    }catch(Exception e){
      try{
        recordStore.closeRecordStore();
      }catch(Exception e2){
      }
    }
    return false;    
  }

  /**
   * The remainder lies between -(bound-1) and bound-1, and Math.abs folds it into 0 to bound-1.
   * For example, -7 % 5 is -2, which gives 2. A bound of 0 throws ArithmeticException.
   */
  public static int randomInt(int bound){
    int n = random.nextInt();
    n=Math.abs(n%bound);
    return n;
  }

  /**
   * Reads count modified-UTF strings. If the resource ends early or cannot be opened, the
   * remaining entries stay null.
   */
  public final String[] readStrings(String path,int count){
    String[] strings =new String[count];
    try{
      DataInputStream dataInputStream = 
          new DataInputStream(getClass().getResourceAsStream(path));
      for(int index=0;index<count;index++){
        strings[index] = dataInputStream.readUTF();
      }
      dataInputStream.close();
    }catch(Exception e){
    }
    return strings;
  }

  /**
   * If vibration throws once, vibrateOn is cleared, and the next saveConfig stores that value.
   */
  public static void vibrate(int duration){
    if(GameCanvas.vibrateOn){
      try{
        display.vibrate(duration);
      }catch(Exception e){
        GameCanvas.vibrateOn=false;
      }
    }
  }

  /**
   * Multiplies each colour channel by factor/16 in rows y to endY-1 and columns x to endX-1; for
   * example, a channel of 200 with factor 8 becomes 100. The whole image is read and written back
   * without alpha, and getGraphics requires a mutable image.
   */
  public static void shadeImage(Image image,int factor,int y,int x,int endX,int endY){
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    int[] rgb = new int[imageWidth*imageHeight];
    int index;
    image.getRGB(rgb,0,imageWidth,0,0,imageWidth,imageHeight);
    for(int yIndex=y;yIndex<endY;yIndex++){
      for(int xIndex=x;xIndex<endX;xIndex++){
        index=yIndex*imageWidth+xIndex;
        rgb[index] = (((((rgb[index] & 0xff0000) >> 16) * factor) >> 4 << 16) |
                      ((((rgb[index] & 0xff00) >> 8) * factor) >> 4 << 8) |
                       (((rgb[index] & 0xff) * factor) >> 4));
      }
    }
    image.getGraphics().drawRGB(rgb,0,imageWidth,0,0,imageWidth,imageHeight,false);
  }
}
