package com.selneno.usbprintservice;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import printer.PrintActivity;

import log.Logger;

public class IntentTextHandler extends PrintActivity {

	private String text = "";
	private EditText textInput;
	private int fontSize = 24;
	private int alignIndex = 0;
	private int fontFamilyIndex = 0;
	private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
	private boolean hasNonPrintable;

	private void applySharedText() {
		Logger.trace();
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				text = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (text != null) {
					textInput.setText( text );

				}
			}
		}
	}

	private static Bitmap renderTextToBitmap(String text, Layout.Alignment alignment, int textSizeSp, Typeface typeface, boolean bold, boolean italic, boolean underline, int widthPx) {
		int textSize;
		if (textSizeSp < 16) {
			textSize = 16;
		} else {
			if (textSizeSp < 38) {
				textSize = textSizeSp;
			} else {
				textSize = 38;
			}
		}

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize((float)textSize);
		textPaint.setFakeBoldText(bold);
		textPaint.setUnderlineText(underline);
		textPaint.setTypeface(typeface);
		StaticLayout layout = new StaticLayout(text, textPaint, widthPx, alignment, 1.0F, 1.0F, true);
		Bitmap result = Bitmap.createBitmap(widthPx, layout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(result);
		myCanvas.drawColor(Color.WHITE);
		layout.draw(myCanvas);
		return result;
	}

	private void finishAfterPrint() {
		if (app.isAutoClose()) {
			enablePrintButton();
			finish();
		}
	}

	private void confirmPrintAnyway(DialogInterface dialog, int id) {
		startPrintJob();
		dialog.cancel();
	}

	private static void cancelDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	private void onPrintClicked(View view) {
		hasNonPrintable = false;
		text = textInput.getText().toString();
		if (!text.isEmpty()) {
			for (char ch : text.toCharArray()) {
				if (Character.UnicodeBlock.of(ch) != Character.UnicodeBlock.BASIC_LATIN) {
					Logger.log("Unicode : " + ch);
					hasNonPrintable = true;
					break;
				}
			}
			if ((hasNonPrintable) && (printerType == 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(IntentTextHandler.this);
				builder.setTitle(R.string.app_name);
				builder.setIcon(R.mipmap.ic_launcher)
						.setMessage("Text to be printed might contain non-printable char, do you want to continue ?")
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, (dialog, id) -> confirmPrintAnyway(dialog,id))
						.setNegativeButton(android.R.string.cancel, (dialog, id) -> cancelDialog(dialog,id));
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				startPrintJob();
			}
		} else {
			Toast.makeText(IntentTextHandler.this, "No text received to print", Toast.LENGTH_SHORT).show();
		}
	}

	private void pasteFromClipboard(View view) {
		if (getSystemService(CLIPBOARD_SERVICE) != null) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != null) {
				CharSequence clipText = clip.getItemAt(0).getText();
				if (clipText != null) {
					text = clipText.toString();
					textInput.setText(text);
				}
			}
		}
	}

	private void onAutoPrintToggled(CompoundButton compoundButton, boolean isChecked) {
		app.setAutoPrint(isChecked);
	}

	private void selectLeftAlign(ImageView leftAlign, ImageView centerAlign, ImageView rightAlign, View view) {
		if (alignIndex != 0) {
			alignment = Layout.Alignment.ALIGN_NORMAL;
			alignIndex = 0;
			leftAlign.setImageResource(R.drawable.ic_left_align_sel);
			centerAlign.setImageResource(R.drawable.ic_center_align);
			rightAlign.setImageResource(R.drawable.ic_right_align);
			app.setAlignment(alignIndex);
		}
	}

	private void selectCenterAlign(ImageView leftAlign, ImageView centerAlign, ImageView rightAlign, View view) {
		if (alignIndex != 1) {
			alignment = Layout.Alignment.ALIGN_CENTER;
			alignIndex = 1;
			leftAlign.setImageResource(R.drawable.ic_left_align);
			centerAlign.setImageResource(R.drawable.ic_center_align_sel);
			rightAlign.setImageResource(R.drawable.ic_right_align);
			app.setAlignment(alignIndex);
		}
	}

	private void selectRightAlign(ImageView leftAlign, ImageView centerAlign, ImageView rightAlign, View view) {
		if (alignIndex != 2) {
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
			alignIndex = 2;
			leftAlign.setImageResource(R.drawable.ic_left_align);
			centerAlign.setImageResource(R.drawable.ic_center_align);
			rightAlign.setImageResource(R.drawable.ic_right_align_sel);
			app.setAlignment(alignIndex);
		}
	}

	@Override
	public void onPrintComplete() {
		runOnUiThread(() -> finishAfterPrint());
	}

	@Override
	public void showPrintingStatus() {
		super.showPrintingStatus();
		String printable = text + "\n\n\n";
		Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		if (fontFamilyIndex != 1) {
			if (fontFamilyIndex == 2) {
				tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
			}
		} else {
			tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		}
		Bitmap rImg = renderTextToBitmap(printable, alignment, fontSize, tf, false, false, false, app.getPrinterSize());
		// ESC @ : reset the printer
		printerController.sendRaw(new byte[]{27, 64});
		if (printerType != 0) {
			if (printerType != 1) {
				if (printerType != 2) {
					if (printerType == 3) {
						printerController.printImageRasterMode(rImg, 0);
					}
				} else {
					printerController.printImageCompact(rImg, 0);
				}
			} else {
				printerController.printBitmap(rImg, 0);
			}
		} else {
			printerController.sendRaw(printable.getBytes());
		}
		printerController.printText(new String(new char[app.getFeedLines()]).replace("\u0000", "\n"));
		cutPaper();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_receiver);
		Logger.setEnabled(false);
		Logger.trace();

		initServices();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			Toast.makeText(this, R.string.no_usb_otg_support, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		textInput = findViewById(R.id.tvReceivedText);
		this.statusView = findViewById(R.id.tvStatus);

		setupPrinter();

		this.printButton = findViewById(R.id.btnPrintText);
		printButton.setOnClickListener(view -> onPrintClicked(view));

		Button pasteButton = findViewById(R.id.btnPasteText);
		pasteButton.setOnClickListener(view -> pasteFromClipboard(view));

		CheckBox autoPrint = findViewById(R.id.cbAutoPrint);
		autoPrint.setChecked(app.isAutoPrint());
		autoPrint.setOnCheckedChangeListener((button, checked) -> onAutoPrintToggled(button, checked));

		fontSize = app.getTextSize();
		TextView fontSizeView = findViewById(R.id.tvFontSize);
		fontSizeView.setText(fontSize + " pt");
		SeekBar fontSeekBar = findViewById(R.id.sbFontSize);
		fontSeekBar.setProgress(fontSize - 16);
		fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				fontSize = progress + 16;
				Logger.log("FontSize Changed : " + fontSize + " - " + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Toast.makeText(IntentTextHandler.this, "Font Size : " + fontSize, Toast.LENGTH_SHORT).show();
				fontSizeView.setText(fontSize + " pt");
				app.setTextSize(fontSize);
			}
		});

		alignIndex = app.getAlignment();
		alignment = alignIndex != 0 ? alignIndex != 1 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
		ImageView leftAlign = findViewById(R.id.ivLeftAlign);
		ImageView centerAlign = findViewById(R.id.ivCenterAlign);
		ImageView rightAlign = findViewById(R.id.ivRightAlign);
		leftAlign.setImageResource(alignIndex == 0 ? R.drawable.ic_left_align_sel : R.drawable.ic_left_align);
		leftAlign.setOnClickListener(view -> selectLeftAlign(leftAlign, centerAlign, rightAlign, view));
		centerAlign.setImageResource(alignIndex == 1 ? R.drawable.ic_center_align_sel : R.drawable.ic_center_align);
		centerAlign.setOnClickListener(view -> selectCenterAlign(leftAlign, centerAlign, rightAlign, view));
		rightAlign.setImageResource(alignIndex == 2 ? R.drawable.ic_right_align_sel : R.drawable.ic_right_align);
		rightAlign.setOnClickListener(view -> selectRightAlign(leftAlign, centerAlign, rightAlign, view));

		fontFamilyIndex = app.getFontFamily();
		Spinner fontFamily = findViewById(R.id.spFontFamily);
		fontFamily.setSelection(fontFamilyIndex);
		fontFamily.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (userInteracted) {
					fontFamilyIndex = position;
					String familyName;
					if (fontFamilyIndex == 0) {
						familyName = "Monospaced Font Family";
					} else if (fontFamilyIndex != 1) {
						familyName = fontFamilyIndex != 2 ? "" :"Serif Font Family";
					} else {
						familyName = "San Serif Font Family";
					}
					app.setFontFamily(fontFamilyIndex);
					IntentTextHandler.this.app.showMessageDialog(IntentTextHandler.this, "Selected Font Familiy : " + familyName);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				fontFamilyIndex = 0;
			}
		});

		applySharedText();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (app.isAutoPrint()) {
			startPrintJob();
		}
	}
}
