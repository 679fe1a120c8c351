/*
 * Hosts a full-screen Unity player, passing lifecycle, focus, configuration and input events to
 * it. Launch extras are joined into a static string that Unity reads through SendIntentUnity.
 * Unity can also check whether a portal app is installed and open it; the shop result comes back
 * in onActivityResult and goes to Unity with UnitySendMessage.
 */
package net.dalrivik.sa0006;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class MainActivity extends Activity {
	// Unityに投げるメッセージ
	static private String intent_data="";
	
    // Unity View
    private UnityPlayer unityPlayer;
   
    //----------------------------------------------------------------------
    // Activity
    protected void onCreate(Bundle savedInstanceState) {
    	// No title bar
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        // The no-title feature must be requested before any content view is set, which happens
        // later in initPlayer.
        super.onCreate(savedInstanceState);
        
        // Intentからデータの取り出し
        Intent intent = getIntent();
        // Called by hand so the launch intent fills intent_data; otherwise onNewIntent only runs
        // for intents sent to an existing instance.
        onNewIntent(intent);
        
        // 描画用のPlayer作成
        initPlayer();
	}
	
    // Player作成
    void initPlayer() {
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
       
        // Pixel format of the window surface
        getWindow().setFormat(PixelFormat.RGBX_8888); 

        // Create the Unity player
        unityPlayer = new UnityPlayer(this);
        // The setting defaults to true when absent, so the status bar is hidden unless Unity says
        // otherwise.
        if (unityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);	
        }
       
        setContentView(unityPlayer);
        // Focus is needed for key events to reach the player.
        unityPlayer.requestFocus();
    }
    
    // Intentからデータの取り出し格納 
    protected void onNewIntent (Intent intent){
		if(intent != null){
			// app_id 5, package "p" and game "g" give "5,p,g"; a missing app_id gives -1 and a
			// missing string gives "null". The field is static, so the value is shared and
			// outlives this instance.
			intent_data = String.valueOf(intent.getIntExtra("app_id",-1)) + "," + intent.getStringExtra("portal_packege_name") + "," + intent.getStringExtra("game_id");
		}
    }
    
    // Unityへ送信
    static public String SendIntentUnity(){
    	// Static so Unity can call it without an instance; it returns "" until an intent has been
    	// read.
    	return intent_data;
    }
    
    //----------------------------------------------------------------------
    // Portal
    
    public boolean CheckPortalInstall(String pacage_name)
    {
        PackageManager packageManager = this.getPackageManager();

        boolean portal_install_flg = false;
        Intent main = new Intent(Intent.ACTION_MAIN, null);

        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only launcher activities are listed, so a package with no launcher entry reports false.
        List<ResolveInfo> applist=packageManager.queryIntentActivities(main, 0);
        if(applist !=null)
        {
        for (ResolveInfo info : applist)
        if(info.activityInfo.packageName.equals(pacage_name)){
        	portal_install_flg = true;
        	break;
        }}
        return portal_install_flg;
    }
    // Portalを起動する
    public void OpenPortal(String pacage_name,String class_name,int app_id,String portal_name,String game_id){
    	try{
    		Intent intent = new Intent();
	    	// class_name is appended to the package directly, so package "a.b" with ".Top" targets
	    	// "a.b.Top".
	    	intent.setClassName(pacage_name,pacage_name + class_name);
	    	intent.putExtra("app_id",app_id);
	    	intent.putExtra("packege_name",portal_name);
	    	intent.putExtra("game_id", game_id);
	    	startActivity(intent);
	    }catch(Exception e){
	    	// Any failure to start, such as no matching activity, is only logged.
	    	Log.w(getPackageName(),"" + e);
	    }
    }
    public void OpenShopPortal(String pacage_name,String class_name,int app_id,String portal_name,String game_id){
    	try{
    		Intent intent = new Intent();
	    	intent.setClassName(pacage_name,pacage_name + class_name);
	    	intent.putExtra("app_id",app_id);
	    	intent.putExtra("packege_name",portal_name);
	    	intent.putExtra("game_id", game_id);
	    	// Request code 1 is the one onActivityResult treats as the shop.
	    	startActivityForResult(intent, 1);
	    }catch(Exception e){
	    	Log.w(getPackageName(),"ショップ呼び出しエラー" + e);
	    }
    }
    // ショップの結果をUnityへ送る
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    	boolean puched_flg=false;
    	
    	switch(requestCode){
	    	case 1:
    	//setResultの結果
    	if(resultCode == RESULT_OK){
    		// Purchase is true only for RESULT_OK with the extra set; null data gives false.
    		puched_flg = data != null && data.getBooleanExtra("purchased_item_flag",false);
		}else if(resultCode == RESULT_CANCELED){
			// エラー系
			Log.e(getPackageName(),"ショップリザルトエラー");
		}
    	break;
    	}
    	// Sent after every result, whatever the request code, so Unity always gets "true" or
    	// "false".
    	UnityPlayer.UnitySendMessage("ShopTop","OnShopResult",String.valueOf(puched_flg));
    }
    
    //----------------------------------------------------------------------
    //Quit Unity
     @Override protected void onDestroy ()
    { 
         // The player is shut down before the activity's own teardown.
         unityPlayer.quit();
         super.onDestroy();
    }

     //----------------------------------------------------------------------
    // Pause Unity

    @Override protected void onPause()
    {
        super.onPause();
        unityPlayer.pause();
    }
    
    //Resume Unity

    @Override protected void onResume()
    {
        super.onResume();
        unityPlayer.resume();
    }

    //----------------------------------------------------------------------
    // Notify Unity of the configuration change.
    
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        unityPlayer.configurationChanged(newConfig);
    }
    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
        unityPlayer.windowFocusChanged(hasFocus);
    }
   
    //----------------------------------------------------------------------
    // Force event injection by overriding dispatchKeyEvent().
 
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// ACTION_MULTIPLE events go straight to Unity; others follow normal dispatch and end up in
    	// onKeyDown or onKeyUp below.
    	if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
    		return unityPlayer.injectEvent(event);
    	return super.dispatchKeyEvent(event);
    }
    
    //----------------------------------------------------------------------
    // Pass any events not handled by (unfocused) views straight to UnityPlayer
  
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return unityPlayer.injectEvent(event); }
    /**
     * super is never called, so every key, including Back, goes to Unity instead of the Activity's
     * default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return unityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return unityPlayer.injectEvent(event); }
    public boolean onGenericMotionEvent(MotionEvent event)  { return unityPlayer.injectEvent(event); }
	
}
