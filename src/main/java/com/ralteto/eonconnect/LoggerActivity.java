/*
 * Displays the text held by LogStore in a TextView, with action-bar items to leave the screen or
 * to reattach LogStore.
 */
package com.ralteto.eonconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

public class LoggerActivity extends Activity {
	
	String logText="";
	TextView consoleView=null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_logger);
      consoleView=(TextView)findViewById(R.id.logger_console_item);
      
      // A one-time snapshot taken at creation; text logged later is not shown until the activity
      // is created again.
      logText=LogStore.getInstance().getLogText();
      // Queued after both fields are set, since the task receives this activity; on the UI thread
      // runOnUiThread runs it at once.
      runOnUiThread(new LogConsoleRefreshTask(this));
      
      setTitle("EON Connect Log");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

      // inflate menu to add items in the actionbar
      MenuInflater inflater=getMenuInflater();
      inflater.inflate(R.menu.log, menu);

      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // handle actionbar clicks
      switch(item.getItemId()) {
          case R.id.exit_logger_activity: { exitWithResult(); } break;
          case R.id.configure_logger_activity: { LogStore.getInstance().attach(this,true); } break;
      }

      return super.onOptionsItemSelected(item);
  }

  /**
   * Finishes with RESULT_OK and result 0, the same pair the plugin's scanningActivity branch
   * returns.
   */
  private void exitWithResult() {
      Intent data=new Intent();
      data.putExtra("result",0);

      setResult(Activity.RESULT_OK,data);
      finish();
  }


}
