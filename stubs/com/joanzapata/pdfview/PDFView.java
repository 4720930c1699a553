// Stand-in for the android-pdfview library's PDFView, which no registry here serves: only the members
// that the app calls. load() counts the file's pages with Apache PDFBox and tells the listeners; no
// page is drawn, as a PDF renderer is not rebuilt here, so the draw and swipe settings go unused.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFView extends View {

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	public class Configurator {
		private final File file;
		private int defaultPage;
		private OnPageChangeListener onPageChangeListener;
		private OnLoadCompleteListener onLoadCompleteListener;

		private Configurator(File file) {
			this.file = file;
		}

		public Configurator defaultPage(int defaultPage) {
			this.defaultPage = defaultPage;
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
			this.onPageChangeListener = onPageChangeListener;
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
			this.onLoadCompleteListener = onLoadCompleteListener;
			return this;
		}

		public Configurator onDraw(OnDrawListener onDrawListener) {
			return this;
		}

		public Configurator showMinimap(boolean showMinimap) {
			return this;
		}

		public Configurator swipeVertical(boolean swipeVertical) {
			return this;
		}

		public Configurator enableSwipe(boolean enableSwipe) {
			return this;
		}

		public void load() {
			int pages;
			try (PDDocument document = Loader.loadPDF(file)) {
				pages = document.getNumberOfPages();
			} catch (IOException e) {
				Log.e("PDFView", "Cannot load " + file, e);
				return;
			}
			if (onLoadCompleteListener != null) {
				onLoadCompleteListener.loadComplete(pages);
			}
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageChanged(defaultPage, pages);
			}
		}
	}
}
