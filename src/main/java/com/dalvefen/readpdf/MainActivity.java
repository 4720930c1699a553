/*
 * Shows a PDF with the PDFView widget, downloading it first when needed. onCreate takes the "url"
 * extra, takes the file name from its last "/" segment and makes sure an external "pdf" folder
 * exists. If no local file exists at that value, it is treated as a web address. download then
 * fetches it on a background thread into that folder and posts back to the main thread to display
 * it. Otherwise the local file is shown directly. Page changes and load completion are reported
 * through toasts, and completion also hides the progress bar.
 */
package com.dalvefen.readpdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.yizhong.R;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("WrongCall")
public class MainActivity extends Activity implements
		OnPageChangeListener, OnLoadCompleteListener, OnDrawListener
		{

	private PDFView pdfView;
	private Button btnpag_up;
	private Button btnpag_down;
	private String pdfUrl;
	private URL url;
	private File file;
	private String path;
	private String fileName;
	private String initPath;
	private ProgressBar progressbar;
	/**
	 * Created on the main thread as a field initializer, so posted work runs on the UI thread
	 * where view calls must happen.
	 */
	Handler handler = new Handler(); //创建handler从子线程想主线程传递数据
	private Toast toast = null; 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		Intent secintent = getIntent();
		pdfUrl = secintent.getStringExtra("url");
		String[] fileArr = pdfUrl.split("/");
		fileName = fileArr[fileArr.length - 1];// 获得文件名
		path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/pdf";// 存储路径
		initPath = path + "/" + fileName;
		file = new File(path);
		if (!file.exists()) {// 判断文件夹是否存在
			// mkdir creates only the last folder level, so the storage root must already exist.
			file.mkdir();
		} 
		if (judgeDownPath(pdfUrl)) {
		    File pdfFile = new File(file.getAbsolutePath(),fileName); 
		    download(pdfUrl,pdfFile);
		} else {
			displayFromFile(new File(pdfUrl));
		}

	}

	// 控件初始化
	private void initView() {
		progressbar = findViewById(R.id.progressbar);
		pdfView = findViewById(R.id.pdfView);

	}

	// 显示本地pdf文件
	private void displayFromFile(File file) {

		pdfView.fromFile(file).defaultPage(1).onPageChange(this).onLoad(this)
				.onDraw(this).showMinimap(false).swipeVertical(false)
				.enableSwipe(true).load();
	}
	
	// pdf生命周期
	@Override
	public void onPageChanged(int page, int pageCount) {

		// A single Toast is reused: the first change shows a fixed start message, later ones
		// update the text while it is visible or show it again once hidden, so fast page flips do
		// not stack toasts.
		if (toast == null) {
			toast = Toast.makeText(MainActivity.this, "开始了", Toast.LENGTH_SHORT);
			toast.show();
		} else if (toast.getView().isShown()) {
			toast.setText("第" + page + "页");
		} else {
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setText("第" + page + "页");
			toast.show();
		}

	}

	@Override
	public void loadComplete(int nbPages) {
		progressbar.setVisibility(View.INVISIBLE);
		Toast.makeText(MainActivity.this, "加载完成" + nbPages, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight,
			int displayedPage) {

	}


    public void download(String urlString,File pdfFile){
        try {
        	// Stored in a field because the worker thread below reads it.
        	url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    	new Thread(new Runnable(){
			@Override
			public void run() {
                
				// try-with-resources closes the output stream whether the download succeeds or
				// fails.
				try (FileOutputStream fileoutputstream = new FileOutputStream(pdfFile)) {
	        		HttpURLConnection http = (HttpURLConnection)url.openConnection();
	
					http.setConnectTimeout(5000);
	
					if(http.getResponseCode()==HttpURLConnection.HTTP_OK){
					InputStream inputstream = http.getInputStream();
					byte [] data = WebTools.getData(inputstream);
					fileoutputstream.write(data);
					http.disconnect();
					// Display is posted to the main thread because the view may only be touched
					// there.
					handler.post(new Runnable(){
					
						public void run(){
							
							File file = new File(initPath);
							displayFromFile(file);
						}

					});
	        		} else {
	        			// A non-200 status, e.g. 404, is thrown so the catch below reports it like
	        			// any other failure and hides the progress bar.
	        			throw new IOException("HTTP " + http.getResponseCode());
	        		}

				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable(){
						public void run(){
							progressbar.setVisibility(View.INVISIBLE);
							Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
    		
    	}).start();
    	
    	
    	}

    /**
     * True means no file exists at the path, which onCreate takes as a sign that the value must be
     * downloaded.
     */
    public static boolean judgeDownPath(String path){
		File file = new File(path);
		if(!file.exists()){
			return true;
		}
		return false;
	}
}
