/*
 * Shows one centred 检查更新 button and, once the layout is set, runs an update check with the flag
 * false. Tapping the button first opens the shared progress dialog, then runs the same check with
 * the flag true.
 */
package com.dorreto.wjj;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorreto.wjj.utils.ProgressDialogUtil;
import com.dorreto.wjj.utils.UpdateUtils;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button check = new Button(this);
		check.setText("检查更新");
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProgressDialogUtil.show(MainActivity.this, "正在检查更新...");
				UpdateUtils.check(MainActivity.this, true);
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.addView(check);
		setContentView(layout);
		// 启动时静默检测版本
		UpdateUtils.check(this, false);
	}
}
