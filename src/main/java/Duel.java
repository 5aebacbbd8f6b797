/*
 * Drives a two-player ship game on a MIDP phone, from login through game setup to the exchange of
 * shots and chat. Commands on menus, forms and lists arrive on the UI thread in commandAction,
 * which sets job and starts a thread whose run() does one server step. Each step fills location
 * and formData, calls the synchronized Komunikacia and cuts the answer with trimAnswer before
 * parsing it. The boards, cursor and target fields and the flags screen, displej and newMessage
 * are shared state that the jobs change before calling gaming.repaint(). One loop hands over to
 * the next by clearing its own flag and calling startJob.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Sea-battle client that talks to the server over HTTP. run() serves every background job, chosen
 * by the field job before each new Thread(this). The loop jobs 2, 6, 7 and 10 end only when
 * another thread clears receiving, polling or shooting; 6 and 7 also end once a newer job has
 * taken worker.
 */
public class Duel extends MIDlet implements CommandListener, Runnable{
    //Global variables

    int receiving=0;    // the receiving loop (run case 2) runs while this is 1
    /**
     * Sent as ver in the login request; a login status of "9" makes job 1 show the not-up-to-date
     * notice and return to the menu.
     */
    int version=13;
    int job=0;          // selects the job done by run()
    int gameType=0;     // 1 = create game, 2 = join game
    int ID=0;           // game id
    int screen=1;       // 1 = own map, 2 = enemy map

    //pole
    int[][] pole = new int[10][10];
    /**
     * proti is the opponent grid as learned from own shots: job 10 writes 1 for a hit and 2 for a
     * miss or for water next to a sunk ship. In pole, only cells equal to 1 go into mapString, and
     * job 2 turns a 0 into 2 and a 1 into 3 where the opponent's shot lands.
     */
    int[][] proti = new int[10][10];
    //

    int[] indexyHier=new int[200];
    int polling=0;      // polling loops (run case 6 and 7) run while this is 1
    /**
     * indexyHier and idHracov map positions in the lists gameList and playerList to server ids.
     * showGames and showPlayers stop adding entries once an array is full.
     */
    int[] idHracov=new int[300];
    int ix=0;
    int iy=0;
    /**
     * Written as 1 when this side is to shoot and as 99 after a miss, after a win or loss, and for
     * the waiting creator; no other value is written here.
     */
    int displej=0;
    /**
     * shoot() copies cursorX and cursorY into targetX and targetY; nothing here moves the cursor.
     */
    int cursorX=0;
    int cursorY=0;
    int targetX=0;      // target of own shot
    int targetY=0;
    int shotX=0;        // field hit by the opponent
    int shotY=0;
    /**
     * Only the value 1 is ever written, when a game starts, when shots arrive and when job 10
     * begins.
     */
    int boje;
    int animFrame;      // frame of the hit animation
    int shooting=0;     // shooting loop (run case 10) runs while this is 1
    /**
     * Pause of the receiving loop in milliseconds, so job 2 polls about every 2 s plus the request
     * time.
     */
    long wait=2000;
    /**
     * Read once in the constructor; showMenu loads colour icons only when it is true, otherwise
     * the menu entries get null images.
     */
    boolean colorDisplay;
    /**
     * True from startGame until a win or loss is shown; while true the main menu gets a sixth
     * entry, Back, which returns to gaming.
     */
    boolean inGame=false;
    /**
     * Both game-menu entries need mapReady and send the user to make while it is false; New game
     * is the only place here that resets it.
     */
    boolean mapReady=false;
    /**
     * Komunikacia clears this flag and then waits until it becomes true, which is the only signal
     * that result holds the answer.
     */
    boolean responseReady=false;
    /**
     * Raised by Send in msg; job 2 or job 10 takes the text of msg at its next message round and
     * clears the flag, so each message goes out once.
     */
    boolean messagePending=false;
    boolean shotPending=false; // a shot is waiting to be sent
    /**
     * Set whenever receivedMessages holds unread text, and cleared by showMessages.
     */
    boolean newMessage=false;

    /**
     * The icons stay null on a monochrome display or when loading fails, and startGame sets them
     * to null again.
     */
    Image iconNew;
    Image iconAccount;
    Image iconEnd;
    Image iconInfo;
    Image iconHelp;
    Image iconBack;

    /**
     * Latest server answer, already trimmed by the job that fetched it; each job parses it right
     * after Komunikacia returns.
     */
    String odpoved="";
    /**
     * Everything after the second line of the login answer, passed back as pref when creating a
     * game, listing games and shooting.
     */
    String preference="";
    /**
     * login and password come from the saved account string, split at its first '|'.
     */
    String login="";
    String password="";
    String text="";
    /**
     * Filled by prepareMap and sent after "pole=x" by job 3 when creating and by job 9 when
     * joining.
     */
    String mapString="";
    /**
     * The id taken from the login answer; it is sent as id in every request except the deny in job
     * 11.
     */
    String playerID="";
    /**
     * location and formData are not passed as arguments: Komunikacia hands this whole object to
     * HttpWorker instead, and each job sets both just before the call.
     */
    String location="";
    String formData="";
    String receivedMessages=""; // received messages
    String outgoingMessage="";  // message to send
    /**
     * Base address; each job appends its script name to it to form location.
     */
    String server="http://duel.example/duel/m/";
    /**
     * Reset to "" by Komunikacia and returned once responseReady is true.
     */
    String result="";

    List mm;
    List gameMenu;
    List gameList;
    List playerList;
    Alert alert;
    /**
     * Created for each load or save and set to null right after use.
     */
    AccountStore account;
    StringItem statusItem;
    StringItem helpItem;
    StringItem infoItem;
    StringItem messageItem;
    Form loginForm;
    Form statusForm;
    Form helpForm;
    Form infoForm;
    Form messageForm;
    /**
     * Created once in startApp and moved into each new login form, which the Account entry and
     * error cases 1 and 6 build.
     */
    TextField lg;
    TextField pw;
    /**
     * Rebuilt by writeMessage; commandAction tells its Back apart from the other Back commands by
     * checking s==msg.
     */
    TextBox msg;
    Command menuCmd;
    Command loginCmd;
    Command doneCmd;
    Command saveCmd;
    Command refreshCmd;
    Command acceptCmd;
    Command denyCmd;
    /**
     * One Back command serves the status form, both game lists and msg; outside msg it always
     * returns to make.
     */
    Command backCmd;
    Command okCmd;
    Command send;
    /**
     * Holds the splash canvas, then the placement canvas after New game, then a BattleCanvas from
     * startGame; jobs 2 and 10 repaint it after changing shared state.
     */
    Canvas gaming;
    Canvas make;
    /**
     * A field initializer runs before the constructor body, so d is ready when the constructor
     * asks it about colour.
     */
    Display d = Display.getDisplay(this);
    /**
     * The newest job thread; jobs 6 and 7 compare it with the current thread and stop once a newer
     * job has replaced it. Setting it to null does not stop a running thread.
     */
    Thread worker;
    //

    public Duel() {
        // The splash screen is shown before startApp creates the commands and text fields.
        colorDisplay = d.isColor();
        gaming = new SplashCanvas(this);
        d.setCurrent(gaming);
    }

    public void startApp() {
        // One Alert is reused: error() sets its text and shows it ahead of the next screen, and
        // FOREVER keeps it up until the user dismisses it.
        alert=new Alert(" ");
        alert.setType(AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        // commandAction compares these command objects by identity, not by label, so each must be
        // the same instance that was added to a screen.
        menuCmd=new Command("Menu",Command.BACK, 2);
        loginCmd=new Command("Login",Command.SCREEN, 2);
        doneCmd=new Command("Done",Command.SCREEN, 2);
        saveCmd=new Command("Save",Command.SCREEN, 2);
        refreshCmd=new Command("Refresh",Command.SCREEN, 2);
        acceptCmd=new Command("Accept",Command.SCREEN, 2);
        denyCmd=new Command("Deny",Command.SCREEN, 2);
        backCmd=new Command("Back",Command.BACK, 2);
        okCmd=new Command("OK",Command.OK, 2);
        send=new Command("Send",Command.SCREEN, 2);
        // Both fields take up to 20 characters; PASSWORD masks the contents of pw.
        lg = new TextField("Login", "",20,TextField.ANY);
        pw = new TextField("Password", "",20,TextField.PASSWORD);
    }

    /**
     * Rebuilds the main menu; the append order fixes the indexes commandAction switches on, 0 New
     * game through 4 Exit and 5 Back.
     */
    public void showMenu() {
        iconNew=null;iconAccount=null;iconEnd=null;iconInfo=null;iconHelp=null;iconBack=null;
        // A failed image load ends the try early; icons loaded before it stay set and the rest
        // stay null, so the menu is still built.
        try{
            //Ak je farebny displej TAK
            if (colorDisplay)
            {
                iconNew=Image.createImage("/ico/ico_new_c.png");
                iconAccount=Image.createImage("/ico/ico_acc_c.png");
                iconEnd=Image.createImage("/ico/ico_end_c.png");
                iconInfo=Image.createImage("/ico/ico_info_c.png");
                iconHelp=Image.createImage("/ico/ico_help_c.png");
                iconBack=Image.createImage("/ico/ico_back_c.png");
            }
        }catch(Exception err){}
        // The old list is dropped and the collector run before the new one is allocated, the same
        // pattern the other screen builders use.
        mm=null;
        System.gc();
        mm=new List("Menu",List.IMPLICIT);
        mm.append(" New game",iconNew);
        mm.append(" Account",iconAccount);
        mm.append(" Help",iconHelp);
        mm.append(" Info",iconInfo);
        mm.append(" Exit",iconEnd);
        if (inGame)
        {
            mm.append(" Back",iconBack);
        }
        mm.setCommandListener(this);
        d.setCurrent(mm);
    }

    /**
     * The entry order 0 Create, 1 Join, 2 Main menu matches the switch on
     * gameMenu.getSelectedIndex() in commandAction.
     */
    public void showGameMenu() {
        gameMenu=null;
        System.gc();
        gameMenu=new List("Game",List.IMPLICIT);
        gameMenu.append(" Create game",null);
        gameMenu.append(" Join game",null);
        gameMenu.append(" Main menu",null);
        gameMenu.setCommandListener(this);
        d.setCurrent(gameMenu);
    }

    /**
     * Nothing is stopped on pause, so running job threads keep polling the server.
     */
    public void pauseApp() { }

    /**
     * Clearing receiving and polling ends loops 2, 6 and 7 at their next check.
     */
    public void destroyApp(boolean unconditional) {
        polling=0;receiving=0;
        // Clearing worker also makes jobs 6 and 7 fail their worker==Thread.currentThread() check.
        worker=null;
        System.gc();
        notifyDestroyed();
    }

    /**
     * Handles every command from every screen; the tests are separate ifs, not else-ifs, so one
     * event can match several blocks, and each block must check its own screen where that matters.
     */
    public void commandAction(Command c, Displayable s) {

        if (s==msg)
        {
           // Back leaves the message box without setting messagePending, so nothing is sent.
           if (c==backCmd){d.setCurrent(gaming);}
           // Send only raises the flag; the text is read from msg later by the running job, so msg
           // must still be this TextBox then.
           if (c==send){messagePending=true;d.setCurrent(gaming);}
        }
        if (s==messageForm && c==okCmd)
        {
            d.setCurrent(gaming);
        }
        // Only gameList carries refreshCmd, so this reruns job 4, which fetches the games again
        // and rebuilds the list.
        if (c==refreshCmd)
        {
            job=4;
            worker=null;
            System.gc();
            worker=new Thread(this);
            worker.start();
        }
        // mm is an IMPLICIT list, so selection arrives here as a command and the selected index
        // decides the action.
        if (s==mm) {
          switch (mm.getSelectedIndex())
          {
              // New game clears both boards before a fresh placement.
              case 0:
                  for (int ro=0;ro<10;ro++){
                      for(int co=0;co<10;co++){
                          pole[ro][co]=0; proti[ro][co]=0;
                      }
                  }
                  // receiving=0, polling=0 and shooting=0 stop those loops before the map editor
                  // opens for a new game.
                  worker=null;receiving=0;polling=0;shooting=0;mapReady=false;gaming=null;make=null;System.gc();make=new PlacementCanvas(this);d.setCurrent(make);mm=null;System.gc();
                  break;
              case 1:
              {
                  // An empty saved string leaves lg and pw as they are; otherwise the text before
                  // the first '|' is the login and the rest the password, e.g. "u|p1" gives u and
                  // p1.
                  account = new AccountStore();
                  String saved=account.load();
                  account=null;System.gc();
                  if (saved.length()>0)
                  {
                      lg.setString(saved.substring(0,saved.indexOf('|')));
                      pw.setString(saved.substring(saved.indexOf('|')+1));
                  }
                  if (loginForm!=null) {loginForm.deleteAll();} // lg and pw belong to one Form at a time
                  loginForm= null;
                  System.gc();
                  // A new form is built on each visit, with Save as its only command.
                  loginForm=new Form("Login");
                  loginForm.append(lg);
                  loginForm.append(pw);
                  loginForm.addCommand(saveCmd);
                  loginForm.setCommandListener(this);
                  d.setCurrent(loginForm);
                  break;
              }
              case 2:
              {
                  // Help and Info forms are rebuilt on each visit and dropped again when Menu is
                  // pressed.
                  helpForm=null;helpItem=null;
                  System.gc();
                  String helpText="Making map : 2 a 8 - choose ship, 5 - select, 2, 4, 6, 8 - moving over map, 1- rotation, 5- placing. Battle : cursor moving - 2, 4, 6 and 8, shoot - 5, change screen - *.\nsend message - #\nread message - 0\nMore on http://duel.example/duel/";
                  helpForm=new Form("Help");
                  helpItem=new StringItem("",helpText);
                  helpForm.append(helpItem);
                  helpForm.addCommand(menuCmd);
                  helpForm.setCommandListener(this);
                  d.setCurrent(helpForm);
                  break;
              }
              case 3:
              {
                  infoForm=null;infoItem=null;
                  System.gc();
                  String infoText="DUEL sea battle, ver. 1.0, by Marlow (c) 2003";
                  infoForm=new Form("Info");
                  infoItem=new StringItem("",infoText);
                  infoForm.append(infoItem);
                  infoForm.addCommand(menuCmd);
                  infoForm.setCommandListener(this);
                  d.setCurrent(infoForm);
                  break;
              }
              case 4:  //exit
                  destroyApp(true);
                  break;
              // Entry 5 exists only while inGame, so this returns to the battle canvas.
              case 5:
                  d.setCurrent(gaming);
                  break;
          }
        }
        // The two fields are joined with '|' in the same form that the loads above split.
        if ( s==loginForm && c==saveCmd)
        {
            account = new AccountStore();
            account.save (lg.getString() + "|" + pw.getString());
            showMenu();
            account=null;System.gc();
        }
        // Clearing polling also stops the players poll (job 6) when leaving its list for the menu.
        if (c==menuCmd)
        {
            // The help and info screens are dropped, since the next visit rebuilds them.
            helpForm=null;infoForm=null;helpItem=null;infoItem=null;
            System.gc();
            polling=0;
            showMenu();
        }
        // Back on any screen other than msg goes to the placement canvas, e.g. from the connecting
        // status form or from either game list.
        if (c==backCmd && s!=msg)
        {
            d.setCurrent(make);
        }
       // SELECT_COMMAND is the command an IMPLICIT list sends when an entry is chosen.
       if (s==gameMenu && c==List.SELECT_COMMAND)
       {
           switch (gameMenu.getSelectedIndex())
           {
               case 0:
                   // Creating checks mapReady before the saved account, while joining checks the
                   // account first; both need a ready map and a saved login.
                   if (mapReady)
                   {
                       gameType=1;
                       account = null;
                       System.gc();
                       account = new AccountStore();
                       String saved=account.load();
                       if (saved.length()>0)
                       {
                           login=saved.substring(0,saved.indexOf('|'));
                           password=saved.substring(saved.indexOf('|')+1);
                           // The status form carries Back, so the user can leave it, while job 1
                           // keeps running and will still change the screen when it finishes.
                           display("Login :","\nConnecting to server ...");
                           // job must be set before start(), because the new thread reads it
                           // only once, when run() enters its switch.
                           job=1;
                           account=null;
                           worker=null;
                           gameMenu=null;
                           System.gc();
                           worker=new Thread(this);
                           worker.start();
                       }
                       else
                       {
                           // With no saved account, error(6) reopens the login form behind an
                           // alert.
                           error(6);
                       }
                   }
                   else
                   {
                       d.setCurrent(make);
                   }
                   break;

               case 1:
               {
                   gameType=2;
                   account = new AccountStore();
                   String saved=account.load();
                   if (saved.length()>0)
                   {
                       login=saved.substring(0,saved.indexOf('|'));
                       password=saved.substring(saved.indexOf('|')+1);
                       if (mapReady)
                       {
                           display("Login :","\nConnecting to server ...");
                           job=1;
                           account=null;
                           worker=null;
                           gameMenu=null;
                           System.gc();
                           worker=new Thread(this);
                           worker.start();
                       }
                       else
                       {
                           d.setCurrent(make);
                       }
                   }
                   else
                   {
                       error(6);
                   }
                   break;
               }

               case 2:
                   showMenu();
                   break;
           }
       }
       // Selecting or accepting a game starts job 5, which reads the selected position of gameList
       // itself.
       if (s==gameList && (c==List.SELECT_COMMAND || c==acceptCmd))
       {
           job=5;
           display("Connect :","\nConnecting to server ...");
           worker=null;
           System.gc();
           worker=new Thread(this);
           worker.start();
       }
       // polling=0 ends the players poll before the chosen player is accepted.
       if (s==playerList && (c==List.SELECT_COMMAND || c==acceptCmd))
       {
           polling=0;
           worker=null;
           System.gc();
           job=8;
           worker=new Thread(this);
           worker.start();
       }
       // Deny stops the poll, and job 11 then rejects the chosen player and starts polling again
       // with job 6.
       if (s==playerList && c==denyCmd)
       {
           polling=0;
           worker=null;
           System.gc();
           job=11;
           worker=new Thread(this);
           worker.start();
       }
    }

    /**
     * Each thread runs one case, picked by job when the switch is entered; a case that continues
     * the flow starts a new thread through startJob or startGame rather than falling into another
     * case.
     */
    public void run() {
        switch(job){
            case 1:  //pokus o spojenie so serverom
            {
                // The login answer starts with a status digit; for "1", playerID is the text from
                // index 2 to the next newline and preference the rest, e.g. "1\n42\nsk" gives
                // playerID "42" and preference "sk".
                location=server+"login.php";
                formData="l="+encode(login)+"&p="+encode(password)+"&ver="+version+"&s60=1";
                odpoved = Komunikacia();
                odpoved=trimAnswer(odpoved);
                // Only the first character is checked; a status other than 0, 1 or 9 leaves the
                // connecting form on screen.
                String status=odpoved.substring(0,1);
                if (status.equals("1"))
                {
                    display("","Login OK, hledam hrace ...");
                    playerID=odpoved.substring(2,odpoved.indexOf('\n',2));
                    preference=odpoved.substring(odpoved.indexOf('\n',2)+1);
                    // prepareMap builds mapString and goes on to job 3 or job 4 according to
                    // gameType.
                    prepareMap(playerID);
                }
                if (status.equals("0"))
                {
                    error(1);
                }
                if (status.equals("9"))
                {
                    display("","This version is not up to date, get newer on duel.example/duel/");
                    try {
                        // Waits 5 s so the version notice can be read before the menu replaces it.
                        Thread.sleep(5000);
                    } catch (Exception e) { }
                    showMenu();
                }
                break;
            }
            case 2:  //posielanie a prijimanie sprav, cakanie na vystrel supera
                // Each round posts any pending chat message in the same request that polls the
                // game, then sleeps for wait and acts on the status digit: 0 keeps waiting, 1
                // hands the turn to job 10, 2 ends the game as lost.
                while (receiving==1)
                {
                    System.gc();
                    if (messagePending)
                    {
                        outgoingMessage=msg.getString();
                        messagePending=false;
                    }
                    else
                    {
                        outgoingMessage="";
                    }
                    location=server+"gaming.php";
                    // The message parameter is always sent, empty when nothing is pending, so
                    // every round is one request.
                    formData="id="+playerID+"&gid="+ID+"&gtyp="+gameType+"&s60=1&msg=1&message="+encode(outgoingMessage);
                    odpoved = Komunikacia();
                    odpoved=trimAnswer(odpoved);
                    // the text after the last '|' is a chat message
                    receivedMessages+=odpoved.substring(odpoved.lastIndexOf('|')+1);
                    // Trace: the raw answer "0x3,4xx5,6x|hi|" is trimmed to "0x3,4xx5,6x|hi", "hi"
                    // is added to receivedMessages, and odpoved becomes "0x3,4xx5,6x".
                    odpoved=odpoved.substring(0,odpoved.lastIndexOf('|'));
                    outgoingMessage="";
                    try {
                        Thread.sleep(wait);
                    } catch (Exception e) { }
                    if (receiving!=1) break; // New game ended the battle during the pause
                    // Only answers starting with 0, 1 or 2 are acted on; any other answer leaves
                    // the boards unchanged and the loop polls again.
                    if (odpoved.substring(0,1).equals("0") || odpoved.substring(0,1).equals("1") || odpoved.substring(0,1).equals("2"))
                    {
                        switch(Integer.parseInt(odpoved.substring(0,1)))
                        {
                            // For hits "x3,4xx5,6x", tn=1 finds 'x' at 4 and gives "3,4"; tn jumps
                            // 2 past it to 6, skipping the opening 'x' of the next shot, and "5,6"
                            // follows; the loop ends once the closing 'x' is the last character. x
                            // is one digit, y is the rest.
                            case 0:
                                if (odpoved.length()>1)
                                {
                                    boje=1;
                                    String hits=odpoved.substring(1);
                                    int tn=1;
                                    int ta=0;
                                    while (ta<hits.length()-1)
                                    {
                                        ta=hits.indexOf('x',tn);
                                        String shot=hits.substring(tn,ta);
                                        int sx=Integer.parseInt(shot.substring(0,1));
                                        int sy=Integer.parseInt(shot.substring(2));
                                        // Coordinates outside 0..9 are skipped so they never index
                                        // past the 10x10 arrays.
                                        if (!naPoli(sx,sy))
                                        {
                                            tn=ta+2;
                                            continue;
                                        }
                                        shotX=sx;
                                        shotY=sy;
                                        // Only cells still at 0 or 1 change, so a shot that a
                                        // later answer repeats is not marked or animated again.
                                        if (pole[shotX][shotY]==0)
                                        {
                                            pole[shotX][shotY]=2;
                                            for(int frame=1;frame<6;frame++)
                                            {
                                                // Five frames at 140 ms, about 0.7 s per new shot,
                                                // with animFrame running from 1 to 5.
                                                animFrame=frame;screen=1;gaming.repaint();
                                                try {Thread.sleep(140);} catch (Exception e) { }
                                            }
                                        }
                                        // A ship cell becomes 3 and gets the same five-frame
                                        // animation as a miss.
                                        if (pole[shotX][shotY]==1)
                                        {
                                            pole[shotX][shotY]=3;
                                            for(int frame=1;frame<6;frame++)
                                            {
                                                animFrame=frame;screen=1;gaming.repaint();
                                                try {Thread.sleep(140);} catch (Exception e) { }
                                            }
                                        }
                                        tn=ta+2;
                                    }
                                }
                                break;
                            // The shots are marked as in case 0; afterwards this side takes the
                            // turn.
                            case 1:
                                if (odpoved.length()>1)
                                {
                                    boje=1;
                                    String hits=odpoved.substring(1);
                                    int tn=1;
                                    int ta=0;
                                    while (ta<hits.length()-1)
                                    {
                                        ta=hits.indexOf('x',tn);
                                        String shot=hits.substring(tn,ta);
                                        int sx=Integer.parseInt(shot.substring(0,1));
                                        int sy=Integer.parseInt(shot.substring(2));
                                        if (!naPoli(sx,sy))
                                        {
                                            tn=ta+2;
                                            continue;
                                        }
                                        shotX=sx;
                                        shotY=sy;
                                        if (pole[shotX][shotY]==0)
                                        {
                                            pole[shotX][shotY]=2;
                                            for(int frame=1;frame<6;frame++)
                                            {
                                                animFrame=frame;screen=1;gaming.repaint();
                                                try {Thread.sleep(140);} catch (Exception e) { }
                                            }
                                        }
                                        if (pole[shotX][shotY]==1)
                                        {
                                            pole[shotX][shotY]=3;
                                            for(int frame=1;frame<6;frame++)
                                            {
                                                animFrame=frame;screen=1;gaming.repaint();
                                                try {Thread.sleep(140);} catch (Exception e) { }
                                            }
                                        }
                                        tn=ta+2;
                                    }
                                }
                                // After the pause the shooting job takes over. receiving=0 makes
                                // this thread leave its loop after finishing the current round.
                                try {Thread.sleep(1500);} catch (Exception e) { }
                                // screen=2 switches the canvas to the enemy map for aiming, and
                                // shooting=1 must be set before job 10 starts because its loop
                                // runs only while it is 1.
                                displej=1;
                                shooting=1;
                                receiving=0;
                                screen=2;
                                gaming.repaint();
                                startJob(10);
                                break;
                            // The final shots are marked without animation, then the loss is shown
                            // for 2.5 s before the own board returns with displej at 99.
                            case 2:
                                // receiving is cleared first, so the loop ends after this round
                                // whatever follows.
                                receiving=0;
                                if (odpoved.length()>1)
                                {
                                    String hits=odpoved.substring(1);
                                    int tn=1;
                                    int ta=0;
                                    while (ta<hits.length()-1)
                                    {
                                        ta=hits.indexOf('x',tn);
                                        String shot=hits.substring(tn,ta);
                                        int sx=Integer.parseInt(shot.substring(0,1));
                                        int sy=Integer.parseInt(shot.substring(2));
                                        if (!naPoli(sx,sy))
                                        {
                                            tn=ta+2;
                                            continue;
                                        }
                                        shotX=sx;
                                        shotY=sy;
                                        if (pole[shotX][shotY]==0)
                                        {
                                            pole[shotX][shotY]=2;
                                            screen=1;
                                            gaming.repaint();
                                        }
                                        if (pole[shotX][shotY]==1)
                                        {
                                            pole[shotX][shotY]=3;
                                            screen=1;
                                            gaming.repaint();
                                        }
                                        tn=ta+2;
                                    }
                                }
                                display("","You lose ...");
                                try {Thread.sleep(2500);} catch (Exception e) { }
                                displej=99;
                                inGame=false;
                                receiving=0;
                                screen=1;
                                gaming.repaint();
                                // display() replaced the screen with a status form, so gaming is
                                // made current again.
                                d.setCurrent(gaming);
                                break;
                        }
                    }
                    // Text left unread from earlier rounds also keeps newMessage set until
                    // showMessages empties receivedMessages.
                    if (receivedMessages.length()>0)
                    {
                        newMessage=true;
                        gaming.repaint();
                    }
                }
                break;
            case 3:   // pozaduj vytvorenie
            {
                // A status "1" is followed by the game id, e.g. "1123" gives ID 123, and job 6
                // then polls for players who want to join; "0" shows an alert; other answers do
                // nothing.
                location=server+"makegame.php";
                formData="pole=x"+mapString+"&id="+playerID+"&pref="+preference+"&s60=1";
                odpoved = Komunikacia();
                odpoved=trimAnswer(odpoved);
                String status=odpoved.substring(0,1);
                if (status.equals("0"))
                {
                    error(2);
                }
                if (status.equals("1"))
                {
                    ID=Integer.parseInt(odpoved.substring(1));
                    polling=1;
                    startJob(6);
                }
                break;
            }
            case 4: // zobraz vytvorene hry
                // Lists the open games for joining; showGames builds gameList and fills
                // indexyHier, which job 5 reads.
                System.gc();
                location=server+"listgames.php";
                formData="id="+playerID+"&pref="+preference+"&s60=1";
                odpoved = Komunikacia();
                odpoved=trimAnswer(odpoved);
                showGames(odpoved);
                break;

            case 5: //pokus o spojenie k hre uzivatela
                // The selected position in gameList picks the game id stored by showGames.
                ID=indexyHier[gameList.getSelectedIndex()];
                location=server+"waitgame.php";
                formData="id="+playerID+"&gid="+ID+"&s60=1";
                odpoved = Komunikacia();
                odpoved=trimAnswer(odpoved);
                // "0" means the game can no longer be joined; any other answer starts job 7, which
                // waits for the creator's decision.
                if (odpoved.equals("0"))
                {
                    error(5);
                    break;
                }
                polling=1;
                startJob(7);
                break;
            case 6:
                // A poll that a newer job 6 replaced ends at its next check.
                while(polling==1 && worker==Thread.currentThread()) //zobraz mi hracov
                {
                    // Asks for the players waiting to join game ID; the answer has the format
                    // showPlayers parses.
                    location=server+"showpl.php";
                    formData="id="+playerID+"&gid="+ID+"&s60=1";
                    odpoved = Komunikacia();
                    odpoved=trimAnswer(odpoved);
                    // Each round replaces playerList and shows it again, so the list is rebuilt
                    // every 6 s.
                    // An answer that comes after the poll was stopped is not shown.
                    if (polling==1) {showPlayers(odpoved);}
                    try {
                        Thread.sleep(6000);
                    } catch (Exception e) { }
                }
                break;
            case 7: //vypytaj sa na stav pripojenia
                // Waits for the creator: "0" still waiting, "1" accepted, "2" denied, "3" another
                // player chosen; the last two return to the game list through job 4.
                while(polling==1 && worker==Thread.currentThread())
                {
                    location=server+"wstatus.php";
                    formData="id="+playerID+"&gid="+ID+"&s60=1";
                    odpoved = Komunikacia();
                    odpoved=trimAnswer(odpoved);
                    if (odpoved.equals("0"))     // cakam
                    {
                        display("Connect :","\nWaiting for accept ...");
                    }
                    if (odpoved.equals("1"))
                    {
                        // startGame sets polling to 0, so this loop ends after its current 6 s
                        // sleep instead of polling again.
                        odpoved=null;worker=null;System.gc();
                        startGame();
                    }
                    // odpoved is null after an accept, so these tests put the constant first and
                    // do not call equals on null.
                    if ("2".equals(odpoved))   // vyrobca odmietol
                    {
                        polling=0;
                        display("Status:","\nGame owner denied connection.");
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) { }
                        startJob(4);
                    }
                    if ("3".equals(odpoved))   // bol vybrany iny hrac
                    {
                        polling=0;
                        display("Status:","\nOther player was chosen.");
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) { }
                        startJob(4);
                    }
                    try {Thread.sleep(6000);} catch (Exception e) { }
                }
                break;

            case 8: // prijmi vybraneho hraca
                // "0" means the chosen player left, shown by error(4) with the list kept; any
                // other answer starts the game as creator.
                location=server+"accpl.php";
                // pid is the id stored by showPlayers at the selected position of playerList.
                formData="id="+playerID+"&pid="+idHracov[playerList.getSelectedIndex()]+"&s60=1";
                odpoved = Komunikacia();
                odpoved=trimAnswer(odpoved);
                if (odpoved.equals("0"))
                {
                    error(4);
                    break;
                }
                startGame();
                break;
            case 9: // pripojenie k hre
                // The joiner sends its map; any answer but "0" lets it shoot first in job 10.
                location=server+"joingame.php";
                formData="id="+playerID+"&pole=x"+mapString+"&gid="+ID+"&s60=1";
                odpoved = Komunikacia();
                odpoved=trimAnswer(odpoved);
                if (odpoved.equals("0"))
                {
                    error(5);
                    break;
                }
                shooting=1;
                startJob(10);
                break;
            case 10: // strelba, medzitym kontrola sprav
            {
                // Every 500 ms the loop sends a shot if shoot() queued one; otherwise tn counts
                // idle rounds, and every tenth, about 5 s plus request time, it exchanges chat
                // messages.
                boje=1;
                int tn=1;
                while (shooting==1)
                {
                    if (shotPending)
                    {
                        shotPending=false;
                        location=server+"shoot.php";
                        // The target is read here, after shotPending was cleared, so a shoot()
                        // during the request queues a new shot for the next round.
                        formData="id="+playerID+"&gid="+ID+"&gtyp="+gameType+"&tx="+targetX+"&ty="+targetY+"&pref="+preference+"&s60=1";
                        odpoved = Komunikacia();
                        odpoved=trimAnswer(odpoved);
                        // The check looks at the first character, but the switch parses the whole
                        // answer, so the answer must be exactly one digit.
                        if (odpoved.substring(0,1).equals("0") || odpoved.substring(0,1).equals("1")
                                || odpoved.substring(0,1).equals("2") || odpoved.substring(0,1).equals("3"))
                        {
                            switch(Integer.parseInt(odpoved))
                            {
                                case 0://minul
                                    // Miss: the enemy map shows the mark for 1 s, then the own map
                                    // returns and job 2 takes over; shooting=0 ends this loop
                                    // after its 500 ms sleep.
                                    proti[targetX][targetY]=2;
                                    screen=2;
                                    displej=99;
                                    gaming.repaint();
                                    try {Thread.sleep(1000);} catch (Exception e) { }
                                    screen=1;
                                    gaming.repaint();
                                    // Receiving restarts with receiving=1 before job 2 is
                                    // started, since its loop runs only while receiving is 1.
                                    receiving=1;
                                    shooting=0;
                                    shotPending=false;
                                    startJob(2);
                                    break;
                                case 1: //zasiahol
                                    // Hit: the turn stays on this side, so the loop waits for the
                                    // next shot.
                                    proti[targetX][targetY]=1;
                                    screen=2;
                                    displej=1;
                                    shotPending=false;
                                    shooting=1;
                                    gaming.repaint();
                                    break;
                                case 2: //vyhral
                                    // Win: the hit is marked and shooting=0 ends the loop; displej
                                    // 99 marks the finished game.
                                    proti[targetX][targetY]=1;
                                    inGame=false;
                                    display("","You are a winner !");
                                    try {
                                        Thread.sleep(2500);
                                    } catch (Exception e) { }
                                    screen=2;
                                    displej=99;
                                    shooting=0;
                                    gaming.repaint();
                                    d.setCurrent(gaming);
                                    break;
                                case 3://potopil si loď
                                {
                                    // mark the water around the sunk ship as missed
                                    if (targetX>0)
                                    {
                                        // Each of the four neighbours of the final hit becomes 2
                                        // only while still unknown, so earlier hits stay 1.
                                        if (proti[targetX-1][targetY]==0){proti[targetX-1][targetY]=2;}
                                    }
                                    if (targetX<9)
                                    {
                                        if (proti[targetX+1][targetY]==0){proti[targetX+1][targetY]=2;}
                                    }
                                    if (targetY>0)
                                    {
                                        if (proti[targetX][targetY-1]==0){proti[targetX][targetY-1]=2;}
                                    }
                                    if (targetY<9)
                                    {
                                        if (proti[targetX][targetY+1]==0){proti[targetX][targetY+1]=2;}
                                    }

                                    // The four walks go from the final hit over earlier hits in
                                    // each direction, marking cells on both sides as 2, plus the
                                    // first unknown cell past the end. For a ship at x=3..5, y=4
                                    // sunk at (3,4), the +x walk visits 4 and 5, marks (4,3),
                                    // (4,5), (5,3), (5,5) and (6,4); the -x walk stops at once
                                    // because (2,4) is already 2.
                                    int step=1;
                                    while((targetX+step)<10 && proti[targetX+step][targetY]==1)
                                    {
                                        if (targetY>0){proti[targetX+step][targetY-1]=2;}
                                        if (targetY<9){proti[targetX+step][targetY+1]=2;}
                                        if (((targetX+step)+1)<10)
                                        {
                                            if(proti[(targetX+step)+1][targetY]==0){proti[(targetX+step)+1][targetY]=2;}
                                        }
                                        step++;
                                    }
                                    step=1;
                                    while((targetX-step)>-1 && proti[targetX-step][targetY]==1)
                                    {
                                        if (targetY>0){proti[targetX-step][targetY-1]=2;}
                                        if (targetY<9){proti[targetX-step][targetY+1]=2;}
                                        if (((targetX-step)>0))
                                        {
                                            if(proti[(targetX-step)-1][targetY]==0){proti[(targetX-step)-1][targetY]=2;}
                                        }
                                        step++;
                                    }
                                    step=1;
                                    while((targetY+step)<10 && proti[targetX][targetY+step]==1)
                                    {
                                        if (targetX>0){proti[targetX-1][targetY+step]=2;}
                                        if (targetX<9){proti[targetX+1][targetY+step]=2;}
                                        if (((targetY+step)+1)<10)
                                        {
                                            if(proti[targetX][(targetY+step)+1]==0){proti[targetX][(targetY+step)+1]=2;}
                                        }
                                        step++;
                                    }
                                    step=1;
                                    while((targetY-step)>-1 && proti[targetX][targetY-step]==1)
                                    {
                                        if (targetX>0){proti[targetX-1][targetY-step]=2;}
                                        if (targetX<9){proti[targetX+1][targetY-step]=2;}
                                        if (((targetY-step)>0))
                                        {
                                            if(proti[targetX][(targetY-step)-1]==0){proti[targetX][(targetY-step)-1]=2;}
                                        }
                                        step++;
                                    }
                                    // The sunk cell itself is marked as a hit, and the turn stays
                                    // on this side as after case 1.
                                    proti[targetX][targetY]=1;
                                    screen=2;
                                    displej=1;
                                    shooting=1;
                                    shotPending=false;
                                    gaming.repaint();
                                    break;
                                }
                            }
                        }
                    }
                    else if (tn==10)
                    {
                        // every tenth round check for messages
                        System.gc();
                        // The counter restarts at 1, so the next message round comes after nine
                        // more idle rounds.
                        tn=1;
                        if (messagePending)
                        {
                            outgoingMessage=msg.getString();
                            messagePending=false;
                        }
                        else
                        {
                            outgoingMessage="";
                        }
                        // Uses a different script from job 2; here the whole trimmed answer is
                        // chat text, with no status part.
                        location=server+"sendmsg.php";
                        formData="id="+playerID+"&gid="+ID+"&gtyp="+gameType+"&s60=1&msg=1&message="+encode(outgoingMessage);
                        odpoved = Komunikacia();
                        odpoved=trimAnswer(odpoved);
                        if (odpoved.length()>0)
                        {
                            receivedMessages+=odpoved;
                            newMessage=true;
                            gaming.repaint();
                        }
                    }
                    else
                    {
                        // Rounds that send a shot do not advance tn, so shooting delays the
                        // message round.
                        tn++;
                    }
                    try {
                        // This 500 ms sleep sets how soon a queued shot is sent.
                        Thread.sleep(500);
                    } catch (Exception e) { }
                }
                break;
            }
            case 11:  //zamietni hraca
                // Rejects the selected player, ignores the answer, and restarts the players poll.
                location=server+"canclusr.php";
                formData="pid="+idHracov[playerList.getSelectedIndex()]+"&gid="+ID+"&s60=1";
                odpoved = Komunikacia();
                odpoved=trimAnswer(odpoved);
                polling=1;
                startJob(6);
                break;
        }
    }

    /**
     * Starts job next on a new thread. The calling thread still finishes its own case afterwards,
     * so anything after startJob in a case runs alongside the new job.
     */
    public void startJob(int next){job=next;worker=null; System.gc();worker=new Thread(this);worker.start();}

    /**
     * True only when both indexes are within 0..9, the bounds of pole and proti; e.g. (9,10) gives
     * false.
     */
    private boolean naPoli(int x,int y)
    {
        return x>=0 && x<10 && y>=0 && y<10;
    }

    /**
     * Sets the alert text and the screen shown after it; codes 1, 2, 4, 5 and 6 have cases, and
     * any other code shows nothing.
     */
    public void error(int code)
    {
        switch(code)
        {
            case 1:
                alert.setString("False login");
                // lg and pw are removed from the old form first so they can be added to the new
                // one.
                if (loginForm!=null) {loginForm.deleteAll();}
                loginForm= null;
                System.gc();
                loginForm=new Form("Login");
                loginForm.append(lg);
                loginForm.append(pw);
                loginForm.addCommand(saveCmd);
                loginForm.setCommandListener(this);
                d.setCurrent(alert, loginForm);
                break;
            case 2:
                alert.setString("Creating game failed");
                // A failed create returns to the placement canvas behind the alert.
                d.setCurrent(alert, make);
                break;
            case 4:
                alert.setString("Player is no more waiting for gaming.");
                // The player list is shown again with its listener, so the user can choose another
                // player.
                playerList.setCommandListener(this);
                d.setCurrent(alert, playerList);
                break;
            case 5:
                alert.setString("Game not exists.");
                // With no next screen given, the alert returns to the screen that was current
                // before it.
                d.setCurrent(alert);
                break;
            case 6:
                alert.setString("Login and password are empty.");
                if (loginForm!=null) {loginForm.deleteAll();}
                loginForm= null;
                System.gc();
                loginForm=new Form("Login");
                loginForm.append(lg);
                loginForm.append(pw);
                loginForm.addCommand(saveCmd);
                loginForm.setCommandListener(this);
                d.setCurrent(alert, loginForm);
                break;
        }
    }


    /**
     * Replaces the screen with a status form showing label above message; only the labels "Login
     * :" and "Connect :" add Back, so other status forms carry no command.
     */
    public void display(String label,String message)
    {
        statusItem=null;statusForm=null;System.gc();
        // The item label starts as "\n" but is replaced by label straight away.
        statusItem = new StringItem("\n","");
        statusForm = new Form("");
        statusForm.append(statusItem);
        statusItem.setLabel(label);
        statusItem.setText(message);
        if (label.equals("Login :") || label.equals("Connect :"))
        {
            statusForm.addCommand(backCmd);
            statusForm.setCommandListener(this);
        }
        d.setCurrent(statusForm);
    }

    /**
     * Builds mapString from every ship cell (1), with x first. For example, ships at (2,3) and
     * (2,4) give "x2,3xx2,4x". Then it starts job 3 to create a game or job 4 to list games,
     * depending on gameType. Any other gameType starts nothing.
     */
    public void prepareMap(String id)
    {
        mapString="";
        gameMenu=null;
        System.gc();
        // x is the outer loop, so entries appear ordered by x, then by y.
        for(int x=0;x<10;x++)
        {
            for(int y=0;y<10;y++)
            {
                if (pole[x][y]==1)
                {
                    mapString=mapString+"x"+x+","+y+"x";
                }
            }
        }
        switch(gameType)
        {
            case 1:
                job=3;
                worker=null;System.gc();worker=new Thread(this);
                worker.start();
                break;
            case 2:
                job=4;
                worker=null;System.gc();worker=new Thread(this);
                worker.start();
                break;
        }
    }

    /**
     * Rebuilds gameList and stores each game id at the same position in indexyHier, so a list
     * index selects the id in job 5.
     */
    public void showGames(String answer)
    {
        int tn=0,ta=0,pocitaj=0;
        gameList=null;
        System.gc();
        gameList=new List("Created games :",List.IMPLICIT);
        gameList.addCommand(backCmd);
        gameList.addCommand(refreshCmd);
        gameList.addCommand(acceptCmd);
        gameList.addCommand(menuCmd);
        // entries are "game id,name,"
        while (ta+1<answer.length() && pocitaj<indexyHier.length)
        {
            // Trace for "5,Sea,8,Bay,": tn=0 finds ',' at 1, id 5; tn=2 finds ',' at 5, name
            // "Sea"; tn=6 gives id 8 and name "Bay" with ta=11; the loop then stops as 12 is not
            // less than the length 12. An empty answer gives an empty list.
            ta=answer.indexOf(',',tn);
            indexyHier[pocitaj]=Integer.parseInt(answer.substring(tn,ta));
            pocitaj+=1;
            tn=ta+1;
            ta=answer.indexOf(',',tn);
            gameList.append(answer.substring(tn,ta),null);
            tn=ta+1;
        }
        gameList.setCommandListener(this);
        d.setCurrent(gameList);
    }

    /**
     * Like showGames, except the first character of the answer is skipped (tn starts at 1), and
     * " " means no players. For example, " 7,P,9,Q," gives ids 7 and 9. A parse error leaves
     * playerList unshown because the exception is swallowed.
     */
    public void showPlayers(String answer)
    {
        int tn=1,ta=0,pocitaj=0;
        try{
            playerList=null;
            System.gc();
            playerList=new List("Players",List.IMPLICIT);
            playerList.addCommand(backCmd);
            playerList.addCommand(acceptCmd);
            playerList.addCommand(denyCmd);
            playerList.addCommand(menuCmd);
            if (!answer.equals(" "))
            {
                // entries are "player id,name,"
                while (ta+1<answer.length() && pocitaj<idHracov.length)
                {
                    ta=answer.indexOf(',',tn);
                    idHracov[pocitaj]=Integer.parseInt(answer.substring(tn,ta));
                    pocitaj+=1;
                    tn=ta+1;
                    ta=answer.indexOf(',',tn);
                    playerList.append(answer.substring(tn,ta),null);
                    tn=ta+1;
                }
            }
            // Each call makes the new list current, so while job 6 polls, the player list comes
            // back to the screen every round.
            playerList.setCommandListener(this);
            d.setCurrent(playerList);
        }catch(Exception e)
        {
        }
    }

    /**
     * Starts a game after both sides have agreed. It drops the pre-game screens and stops the
     * polling loops (polling=0). The joiner (gameType 2) starts job 9, shoots first and sees the
     * enemy map. The creator waits in job 2 on its own map.
     */
    public void startGame()
    {
        // Icons, menus, lists and forms are released before the battle canvas is built; mm is
        // dropped too, so showMenu later builds a new one.
        iconNew=null;iconAccount=null;iconEnd=null;iconInfo=null;iconHelp=null;iconBack=null;
        inGame=true;
        boje=1;
        polling=0;
        if (loginForm!=null) {loginForm.deleteAll();}
        gaming=null;make=null;playerList=null;gameList=null;mm=null;loginForm=null;worker=null;statusForm=null;statusItem=null;
        System.gc();
        // For the joiner, job 9 starts before gaming is rebuilt; job 9 itself never touches
        // gaming.
        if (gameType ==2)
        {
            displej=1;
            screen=2;
            job=9;
            worker=null;System.gc();worker=new Thread(this);
            worker.start();
        }
        else{
            displej=99;
        }
        gaming=new BattleCanvas(this);
        d.setCurrent(gaming);
        // The creator starts receiving only after the new canvas is current, because job 2
        // repaints gaming.
        if(gameType==1)
        {
            receiving=1;
            job=2;
            worker=null;System.gc();worker=new Thread(this);
            worker.start();
        }
    }

    public void shoot()
    {
        // Only queues the shot; job 10 sends it on its next round, and a second call before then
        // replaces the target.
        targetX=cursorX;
        targetY=cursorY;
        shotPending=true;
    }

    // sends formData to location on a separate thread and waits for the answer; one call at a time
    public synchronized String Komunikacia()
    {
        // result and responseReady are reset before the worker starts; an answer is noticed within
        // 500 ms of arriving. No timeout is applied, so the caller waits while responseReady stays
        // false, and other callers wait on the lock meanwhile.
        responseReady=false;
        result="";
        new Thread(new HttpWorker(this)).start();
        while (!responseReady)
        {
            try {
                Thread.sleep(500);
            } catch (Exception e) { }
        }
        return result;
    }

    /**
     * Keeps only the text before the last '|', which closes every server answer. For example,
     * "1\n42\nab|" gives "1\n42\nab". If '|' is at index 0 or missing, the result is "", because
     * the check is bar>0 rather than >=0.
     */
    public String trimAnswer(String answer){
        int bar=answer.lastIndexOf('|');
        if (bar>0)
        {
            return answer.substring(0,bar);
        }else{
            return "";}
    }

    /**
     * Percent-encodes typed text for a form value, so that spaces, '&', '=' and '+' reach the
     * server as typed. For example, "a & b" gives "a%20%26%20b".
     */
    public String encode(String text)
    {
        // getBytes uses the platform default encoding, so each non-ASCII character becomes one
        // escape per byte of that encoding.
        byte[] b=text.getBytes();
        StringBuffer out=new StringBuffer();
        for (int i=0;i<b.length;i++)
        {
            // Masking with 0xff turns a negative byte into 0..255, so it compares and prints as
            // unsigned.
            int c=b[i]&0xff;
            // Only ASCII letters and digits pass through; every other byte, including '-', '.' and
            // '_', becomes %xx.
            if ((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9'))
            {
                out.append((char)c);
            }
            else
            {
                // OR-ing with 0x100 forces three hex digits and substring(1) drops the leading 1,
                // keeping the zero pad: a space (32) gives "120", then "20"; a newline (10) gives
                // "10a", then "0a".
                out.append('%').append(Integer.toHexString(0x100|c).substring(1));
            }
        }
        return out.toString();
    }

    /**
     * Shows all collected text at once and then empties it, so each message is displayed once; OK
     * returns to gaming.
     */
    public void showMessages()
    {
        messageForm=null;messageItem=null;
        System.gc();
        messageItem=new StringItem("",receivedMessages);
        messageForm=new Form("Message");
        messageForm.append(messageItem);
        messageForm.addCommand(okCmd);
        messageForm.setCommandListener(this);
        receivedMessages="";
        newMessage=false;
        d.setCurrent(messageForm);
    }

    /**
     * Builds a new empty TextBox of up to 250 characters each time; Send sets messagePending, and
     * job 2 or job 10 reads the text of msg at its next message round.
     */
    public void writeMessage()
    {
        msg=null;
        System.gc();
        msg=new TextBox("New message","",250,TextField.ANY);
        msg.addCommand(backCmd);
        msg.addCommand(send);
        msg.setCommandListener(this);
        d.setCurrent(msg);
    }
}
