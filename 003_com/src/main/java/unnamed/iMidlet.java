/*
 * Runs a Tapper-based MIDlet with a shared AdClient. startApp does its setup once: it keeps the
 * display and its current screen, then creates and starts the AdClient. fxStart marks the game as
 * started, shows the saved screen again and calls the superclass's startApp2. Exiting goes through
 * destroyApp, which the first time shows an ad screen and refuses to exit unless the exit is
 * forced; bDestroyAdvShowed records that the ad step has happened.
 */
package unnamed;

import ads.client.core.AdClient;
import ads.client.core.WebPage;

import com.azoft.tapper.Tapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class iMidlet extends Tapper {

    public static int APP_ID;
    public static String APP_NAME = "BeerFever";
    public static String APP_IDS =  "27" ;


   public  boolean  qStarted = false ;
   public boolean  gameMidletStarted = false ;

    public boolean fxIsStarted(){
        return gameMidletStarted ;
    }
    public String fxGetAppName(){
        return APP_NAME ;
    }
    public long fxGetAppID(){
        return APP_ID ;
    }
    public int fxGetScore(){
       return 0 ;
    }
    public static AdClient wb = null ;
    static iMidlet instance ;
    public iMidlet()
    {
        // APP_IDS is parsed again on each construction, so "27" gives 27; a non-numeric value
        // would throw NumberFormatException here.
        APP_ID = Integer.parseInt(APP_IDS);
        instance = this;
    }

    public static void fxShowScores(Canvas canvas){
        // Needs startApp to have run first, because wb is assigned there and its pageHandler is
        // read here.
        WebPage
                .open( AdClient.serverUrl+  "/wap/ac_showscore.jsp?app=" +  APP_NAME + "_" + AdClient.clientId, instance, canvas,  wb.pageHandler, null);
    }

     private  static       Displayable lastView ;
      private  static Display myDisplay ;

    public void fxContinueGame()
    {
        myDisplay.setCurrent(lastView);
        // Clearing lastView means a later fxStart will not switch back to this screen.
        lastView = null ;
    }
    public void pauseApp(){
     }



    public void fxStart(){

        try {
                gameMidletStarted =true ;
            if( lastView != null )
                myDisplay.setCurrent(lastView );
            super.startApp2();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    boolean   bDestroyAdvShowed = false ;
        public void fxDestroy()
     {


        try{

            // With the flag already set, destroyApp takes its shutdown branch and shows no ad.
            bDestroyAdvShowed   = true ;
             this.destroyApp( true ) ;



        }catch (Throwable e){

        }

         super.notifyDestroyed()  ;
    }

    public  static void  fxEnd ()
    {    if(! instance.bDestroyAdvShowed  )
         {
        try{
            // With z false, this shows the ad screen and throws, and the catch swallows that
            // exception.
            instance.destroyApp( false ) ;

        }catch (Exception e){}
       }
    }


     public void destroyApp( boolean z ) throws MIDletStateChangeException {



         // On the first call, unless the exit is forced (z true), this shows the ad screen and
         // refuses with an exception. A forced or later call shuts down AdClient and exits.
         if( !   bDestroyAdvShowed && ! z )
         {
              bDestroyAdvShowed = true ;
                 wb.requestAds( new int[]{5}) ;
                 wb.showScreen( (byte)   16  ) ;

             throw new  MIDletStateChangeException("");
         }else
         {
             AdClient. shutdown() ;

         }

          super.destroyApp( true );
         super.notifyDestroyed()  ;

  }
    public void startApp() {

        // This guard keeps a second startApp call from creating another AdClient or replacing
        // lastView.
        if(!qStarted){
            qStarted = true ;
             myDisplay = Display.getDisplay( this ) ;
             lastView = ( myDisplay.getCurrent()  );

            wb = new AdClient( this )  ;
            wb.start();
        }
    }
}
