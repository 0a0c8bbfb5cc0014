/*
 * Asks a server whether a newer build exists, shows an update prompt, downloads the package into
 * the app cache on a worker thread and hands it to the system installer. checkUpdate builds a
 * signed query and runs UpdateTask. Its onPostExecute fills the shared fields resultCode,
 * updateUrl, updateContent and is_mandatory, which showUpdateDialog and the download thread read
 * later, so the task must finish before the dialog appears. Confirming calls showProgressBar,
 * which creates pBar before downAppFile uses it. The download thread posts haveDownLoad or
 * downFailed back through the handler. When no update is offered, the download fails or the user
 * declines, startAct moves on to HomeActivity unless isSetting is true.
 */
package com.bh.deal.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.priletra.deal.MainActivity;
import com.priletra.deal.R;
import com.bh.deal.util.NetWorkUtil;
import com.bh.deal.util.PhoneUtils;
import com.bh.deal.util.StringConstants;
import com.bh.deal.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckForUpgrade
{

	private Context         mContext;
	/**
	 * Filled from the server's result_code; only the value "1" leads to the update dialog.
	 */
	private String          resultCode    = "";
	private String          updateUrl     = "";
	private String          updateContent = "";
	private ProgressDialog  pBar;
	/**
	 * Only "n" adds a cancel button and only "y" swaps the title and confirm text; any other value
	 * gives the default texts with no cancel button.
	 */
	private String          is_mandatory  = "n";
	/**
	 * When true, startAct does nothing and an "already latest" answer ends in a toast instead of
	 * navigation.
	 */
	private boolean         isSetting     = false;
    /**
     * Handler() binds to the looper of the thread that builds this object, so it must be
     * constructed on a thread with a looper for the download results to be delivered.
     */
    private Handler         handler       = new Handler();

	public CheckForUpgrade(Context context)
	{
		mContext = context;
	}

	public CheckForUpgrade(Context context,boolean isSettingflag)
	{
		mContext = context;
		isSetting = isSettingflag;
	}

	/**
	 * Every parameter, such as the version code after "vc=", is appended before the whole string
	 * goes through Utils.createSignature; the returned string is what UpdateTask fetches.
	 */
	public void checkUpdate()
	{
		StringBuffer updateApiBuffer = new StringBuffer();
		updateApiBuffer.append(StringConstants.API_HEAD + "/api/app_update?");
		        updateApiBuffer.append("app_name=deal&os=android");
		        updateApiBuffer.append("&app_country=" + StringConstants.COUNTRY);
		updateApiBuffer.append("&vc=");
		updateApiBuffer.append(Utils.getVersionCode());
		updateApiBuffer.append(Utils.addLogInfo());
		String executeApi = Utils.createSignature(updateApiBuffer.toString());
		UpdateTask updateTask = new UpdateTask();
		updateTask.execute(executeApi);
	}

	private void checkVersion()
	{
		showUpdateDialog();
	}

	// 发现新版本
	private void showUpdateDialog()
	{
		String update_str = mContext.getResources().getString(R.string.check_for_updates_prompt1);
		String confirm_button_str = mContext.getResources().getString(R.string.upgrade);

		if (is_mandatory.equals("y"))
		{
			update_str = mContext.getResources().getString(R.string.check_for_updates_prompt2);
			confirm_button_str = mContext.getResources().getString(R.string.know);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(updateContent.trim());
		builder.setTitle(update_str);

		// From Ice Cream Sandwich on, confirm sits on the negative button and cancel on the
		// positive one, the reverse of the older branch; both branches wire the same actions.
		if (Utils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			builder.setNegativeButton(confirm_button_str, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showProgressBar();
				}
			});

			// Cancelling the dialog, for example with the back key, is handled like declining: a
			// toast, then startAct.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Toast.makeText(mContext, StringConstants.CANCELED, Toast.LENGTH_SHORT).show();
					startAct();
				}
			});
			if (is_mandatory.equals("n"))
			{
				builder.setPositiveButton(StringConstants.CANCEL, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						startAct();
					}
				});
			}
		}
		else
		{
			builder.setPositiveButton(confirm_button_str, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showProgressBar();
				}
			});

			if (is_mandatory.equals("n"))
			{
				builder.setNegativeButton(StringConstants.CANCEL, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						startAct();
					}
				});
			}

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Toast.makeText(mContext, StringConstants.CANCELED, Toast.LENGTH_SHORT).show();
					startAct();
				}
			});
		}
		builder.show();

	}

	// 显示下载对话框
	protected void showProgressBar()
	{
		// 初始化数据
		{
			// pBar is only created here, so downAppFile, haveDownLoad and downFailed rely on this
			// method having run first.
			pBar = new ProgressDialog(mContext);
			pBar.setTitle(StringConstants.DOWNLOADING);
			pBar.setMessage(StringConstants.WAITING);
		}
		downAppFile();
	}

	protected void downAppFile()
	{
		pBar.show();
		// The toast only informs the user; both branches below write to getCacheDir().
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			Toast.makeText(mContext, mContext.getResources().getString(R.string.download_to_cache), Toast.LENGTH_SHORT).show();

		new Thread()
		{
			public void run()
			{
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(updateUrl);
				HttpResponse response;
				try
				{
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// getContentLength returns -1 when the length is unknown; the value is only
					// logged, and the loop reads until the stream ends.
					int length = (int) entity.getContentLength();
					Log.d("DownTag", "download length ----->" + length);
					InputStream is = entity.getContent();
					if (is == null)
						throw new RuntimeException("isStream is null");
					File file;
					// The package stays in the app's own cache, SD card or not, so no other app can swap it.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						file = new File(mContext.getCacheDir(), "deal.apk");
					}
					else
					{
						File cacheDir = mContext.getCacheDir();
						if (!cacheDir.exists())
						{
							cacheDir.mkdirs();
						}
						file = new File(cacheDir, "deal.apk");
					}
					// Removes a package left by an earlier run before the new bytes are written.
					if (file.exists())
						file.delete();
					FileOutputStream fileOut = new FileOutputStream(file);

					byte[] buf = new byte[1024];
					int ch = -1;
					try
					{
						// read returns -1 at end of stream; the > 0 test also stops on a
						// zero-length read.
						while ((ch = is.read(buf)) > 0)
						{
							fileOut.write(buf, 0, ch);
						}
					}
					finally
					{
						// The streams are closed even when a write throws; that IOException still
						// reaches the catch below and triggers downFailed.
						is.close();
						fileOut.close();
					}
					// Reached only after the whole body has been written.
					haveDownLoad();
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					downFailed();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					downFailed();
				}

			}
		}.start();
	}

	/**
	 * Called on the download thread; the posted Runnable dismisses the dialog and starts the
	 * installer on the handler's thread.
	 */
	protected void haveDownLoad()
	{
		// 跳转安装界面
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				pBar.cancel();
				installNewApk();
			}
		});

	}

	// Download failed: close the progress dialog, tell the user and go on
	protected void downFailed()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				pBar.cancel();
				PhoneUtils.showBottomToast(StringConstants.NETWORK_CONNECTION_PROMPT);
				startAct();
			}
		});
	}

	/**
	 * Rebuilds the path used by downAppFile; both branches give getCacheDir()/deal.apk, so the
	 * file name must match in both methods.
	 */
	protected void installNewApk()
	{
		File file;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			file = new File(mContext.getCacheDir(), "deal.apk");
		else
		{
			File cacheDir = mContext.getCacheDir();
			if (!cacheDir.exists())
				cacheDir.mkdirs();
			file = new File(cacheDir, "deal.apk");
		}
		try
		{
			// the installer must be able to read the file from the app cache
			Runtime.getRuntime().exec("chmod 644 " + file.getAbsolutePath());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// ACTION_VIEW with the package MIME type on the file URI opens the system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * Finishes the context through a cast, so when isSetting is false the context must be a
	 * MainActivity or a ClassCastException is thrown.
	 */
	private void startAct()
	{
        if(!isSetting){
        	Intent intent = new Intent(mContext, HomeActivity.class);
        	mContext.startActivity(intent);
        	((MainActivity) mContext).finish();
        }
	}

	class UpdateTask extends AsyncTask<String, Integer, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(String... params)
		{
			return NetWorkUtil.doGet(params[0]);
		}

		/**
		 * Fields keep their earlier values when a key is absent. A missing result_code makes
		 * getString throw, leaving resultCode "" so the else branch runs. Example:
		 * {"result_code":"1","update_url":...} opens the dialog, while a null result or code "0"
		 * shows the toast or calls startAct.
		 */
		protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
		    if(result != null)
		    {
		    	try
		    	{
		    		resultCode = result.getString("result_code");
		            if(result.has("update_url"))
		            {
		                   updateUrl = result.getString("update_url");
		            }
		            if(result.has("update_content"))
			        {
		                   updateContent = result.getString("update_content");
			        }
		            if(result.has("is_mandatory"))
			        {
		            	is_mandatory = result.getString("is_mandatory");
			        }
		    	}
		    	catch(JSONException e)
		    	{
                e.printStackTrace();
		    	}
		    }
		    if (result != null && resultCode.equals("1"))
		    {
		        checkVersion();
		    	
		    }
		    else
		    {
		    	if(isSetting){
		    		String alreadyLastestVersionString = mContext.getResources().getString(R.string.setting_already_lastest);
		    		PhoneUtils.showToast(alreadyLastestVersionString);
		    	}else{
		    		startAct();
		    	}
		    }
		}
	}

}
