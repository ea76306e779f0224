/*
 * Runs the in-app update flow. check asks RequestService for the newest release, parses the reply
 * into a VersionBean and either opens an update dialog or reports through a toast. Choosing update
 * in that dialog swaps its body for a progress view and downloads the package to wjjupdate.apk in
 * external storage. On success an install prompt appears, which checks the file's package name and
 * signatures against the installed app before passing it to the system installer. The download and
 * the install prompt rely on the same fixed file name, so the file written by one is the file
 * checked by the other.
 */
package com.dorreto.wjj.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorreto.wjj.MainActivity;
import com.dorreto.wjj.R;
import com.dorreto.wjj.bean.VersionBean;
import com.dorreto.wjj.service.RequestService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {
    /**
     * Starts the asynchronous version check. With showMsg, ProgressDialogUtil.dis() runs and every
     * outcome except an update prompt ends in a toast; without it, only the update prompt can ever
     * appear. A failed request, a resultcode other than "0", unparsable JSON or any exception
     * during handling all count as a failed check.
     */
    public static void check(final Context context, final boolean showMsg) {
        RequestService.checkVersion(new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                if (showMsg) {
                    ProgressDialogUtil.dis();
                    Toast.makeText(context, "检测版本失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (showMsg) {
                    ProgressDialogUtil.dis();
                }
                String result = responseInfo.result;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultcode = jsonObject.optString("resultcode");
                    // Only resultcode "0" carries a usable data object; any other code, including
                    // a missing one that optString reads as "", is reported as a failure.
                    if ("0".equals(resultcode)) {
                        String data = jsonObject.optString("data");
                        // Utils.doJson turns the data string into a VersionBean; a null result is
                        // reported as already up to date rather than as a failure.
                        VersionBean bean = Utils.doJson(VersionBean.class, data);
                        if (bean != null) {
                            String service_version = bean.version;
                            String client_version = Utils
                                    .getAppVersionName(context);

                            // Prompts only when the server version is non-empty, numerically newer
                            // per compare, and every field checkBean requires is present. For
                            // example, server "1.3.0" against client "1.2.9" with a null apkUrl
                            // fails checkBean, is not equal to the client string either, and so
                            // ends as a failed check.
                            if (bean != null && service_version != null
                                    && !"".equals(service_version)
                                    && compare(service_version, client_version)
                                    && checkBean(bean)) {
                                promptUpdate(context, bean);
                            } else if (bean != null && service_version != null
                                    && !"".equals(service_version)
                                    && client_version.equals(service_version)) {
                                // Equality here is plain string equality, so server "1.2.0"
                                // against client "1.2" is not treated as current and falls through
                                // to the failure branch.
                                checkFail(context, showMsg, true);
                            } else {
                                checkFail(context, showMsg, false);
                            }
                        } else {
                            checkFail(context, showMsg, true);
                        }
                    } else {
                        checkFail(context, showMsg, false);
                    }
                } catch (JSONException e) {
                    checkFail(context, showMsg, false);
                } catch (Exception e) {
                    checkFail(context, showMsg, false);
                }
            }
        });
    }

    /**
     * Reached for every outcome of check that does not open the update prompt; it stays silent
     * when showMsg is false.
     */
    private static void checkFail(Context context, final boolean showMsg,
                                  Boolean isSucc) {
        // 无需更新时提示已是最新版本，否则提示检测失败
        if (showMsg) {
            Toast.makeText(context, isSucc ? "已经是最新版本" : "检测版本失败",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 提示更新
     */
    public static void promptUpdate(final Context context,
                                    final VersionBean bean) {
        // Builds and shows the update dialog for bean. apkSize and isForceUpdate are dereferenced
        // below, so both must be non-null; check guarantees this through checkBean before calling.
        final Dialog dlg = new Dialog(context, R.style.dialog_update);

        // 得到布局对象
        View inflate = View.inflate(context, R.layout.view_update, null);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Screen width in pixels drives the dialog width set below; a width of 0 leaves the
        // layout's own width untouched.
        int width = wm.getDefaultDisplay().getWidth();

        // 控件赋值
        final RelativeLayout rl = (RelativeLayout) inflate.findViewById(R.id.rl);
        final RelativeLayout rl_update = (RelativeLayout) inflate
                .findViewById(R.id.rl_update);
        TextView tv_l = (TextView) inflate.findViewById(R.id.tv_l);
        final TextView tv_r = (TextView) inflate.findViewById(R.id.tv_r);
        TextView tv_version = (TextView) inflate.findViewById(R.id.tv_version);
        TextView tv_size = (TextView) inflate.findViewById(R.id.tv_size);
        TextView tv_desc = (TextView) inflate.findViewById(R.id.tv_desc);

        // 低于 API 14 的系统使用另一套按钮背景
        int sdkVersion = 0;
        // Build.VERSION.SDK is a string; if it fails to parse, sdkVersion stays 0 and the older
        // button backgrounds are used.
        try {
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }

        if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tv_l.setBackgroundResource(R.drawable.selector_smart_rec_mini);
            tv_r.setBackgroundResource(R.drawable.selector_smart_rec_mini_r);
        }
        // 标题：版本号 + "更新"，大小以 M 为单位
        tv_version.setText(bean.version + "更新");
        final String appSize = bean.apkSize;
        String mySize = appSize;
        // An M suffix is added only when neither case of M is present: "12.5" is shown as
        // "(12.5M)", while "8m" or "8 MB" stay as given.
        boolean containsM = appSize.contains("M") || appSize.contains("m");
        if (!containsM) {
            mySize = appSize + "M";
        }
        tv_size.setText("(" + mySize + ")");
        // 内容
        tv_desc.setText(bean.apkDesc);
        // 强制更新时右侧按钮改为退出
        final String isForceUpdate = bean.isForceUpdate;
        // The match ignores case, so "y" also forces the update. The right button then reads 退出,
        // and its click handler below closes the dialog and finishes the activity, so declining
        // leaves the app.
        if (isForceUpdate.equalsIgnoreCase("Y"))
            tv_r.setText("退出");
        // The left button starts the download inside this same dialog; it keeps the dialog open
        // and passes the rl container whose content gets swapped.
        tv_l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加载进度条
                downLoadView(context, dlg, rl, rl_update, bean.apkUrl);
            }
        });
        tv_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                if ("Y".equalsIgnoreCase(isForceUpdate)) {
                    // A forced exit assumes context is a MainActivity; any other Context type
                    // would fail this cast.
                    MainActivity act = (MainActivity) context;
                    act.finish();
                }
            }
        });

        if (width != 0) {
            ViewGroup.LayoutParams params = rl_update.getLayoutParams();
            // 为dlg设置宽度
            int dialogWidth = (int) (0.85 * width);
            // 85 percent of the screen: a 1080-pixel-wide display gives a 918-pixel dialog.
            params.width = dialogWidth;
            rl_update.setLayoutParams(params);
        }

        dlg.setContentView(inflate);
        // The dialog is not cancelable, so the back key cannot dismiss it and the two buttons are
        // the only way out.
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * Swaps rl's content for a progress view and downloads apkUrl to wjjupdate.apk at the root of
     * external storage. On success it puts rl_update back and asks to install; on failure it
     * closes the dialog and shows a toast.
     */
    protected static void downLoadView(final Context context, final Dialog dlg,
                                       final RelativeLayout rl, final RelativeLayout rl_update, String apkUrl) {
        // 没有挂载外部存储时不下载
        String state = Environment.getExternalStorageState();
        // Without mounted external storage the click does nothing: no message is shown and the
        // prompt stays as it was.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }
        // 跳到下载中视图
        View inflate = View.inflate(context, R.layout.view_update_download,
                null);
        final TextView tv_pro2 = (TextView) inflate
                .findViewById(R.id.tv_pro2);
        final ProgressBar pb_download = (ProgressBar) inflate
                .findViewById(R.id.pb_download);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        inflate.setLayoutParams(layoutParams);

        // Clearing rl before adding the progress view makes the progress view its only child until
        // the download finishes.
        rl.removeAllViews();
        rl.addView(inflate);

        final File fileDir = Environment.getExternalStorageDirectory();
        File file = new File(fileDir, "wjjupdate.apk");
        // Any earlier wjjupdate.apk is deleted first, so a package left from a previous run is not
        // what gets installed.
        if (file.exists()) {
            // 删除文件
            file.delete();
        }

        HttpUtils httpUtils = new HttpUtils();
        String target = fileDir + "/wjjupdate.apk";
        // The third argument is xUtils' resume flag; the callback methods below update the views
        // created above.
        httpUtils.download(apkUrl, target, true,
                new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // Restores rl_update as rl's only child before the install prompt opens,
                        // so the dialog shows the update details again behind it.
                        rl.removeAllViews();
                        rl.addView(rl_update);
                        showInstallTipDialog(context);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure the update dialog is closed rather than reset, so trying
                        // again needs a new call to promptUpdate.
                        dlg.dismiss();
                        Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                        // The percentage is computed in long arithmetic before the cast: 2,500,000
                        // of 10,000,000 bytes gives 25. The bar itself uses the raw byte counts,
                        // cast to int, as its max and progress.
                        int progress = (int) (current * 100 / total);
                        pb_download.setMax((int) total);
                        pb_download.setProgress((int) current);
                        tv_pro2.setText("当前进度：" + progress + "%");
                        super.onLoading(total, current, isUploading);
                    }
                });
    }

    /**
     * Asks before installing; the install button reads the fixed file path again rather than the
     * File object from the download callback.
     */
    private static void showInstallTipDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("提示");
        builder.setMessage("下载完成，立即安装?");
        builder.setCancelable(false);
        builder.setPositiveButton("安装",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File apk = new File(Environment
                                .getExternalStorageDirectory(), "wjjupdate.apk");
                        // A file whose package name or signature set differs from the running app
                        // is deleted and reported as a failed update instead of being opened.
                        if (!isSignedLikeApp(context, apk)) {
                            apk.delete();
                            dialog.dismiss();
                            Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Uri.fromFile yields a file-scheme URI, which an ACTION_VIEW intent with
                        // the package-archive MIME type hands to the system installer.
                        Uri uri = Uri.fromFile(apk);
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(uri,
                                "application/vnd.android.package-archive");
                        context.startActivity(installIntent);
                        dialog.dismiss();
                    }
                }
        );
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Returns true only when the archive parses, declares the same package name as this app, and
     * has a signature set equal to the installed app's. Any missing or empty signature array, or
     * any exception, yields false.
     */
    private static boolean isSignedLikeApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates, but a different set of distinct
            // signatures fails: installed {A} against archive {A, B} returns false.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks for null only, so empty strings pass, and createDate is not checked at all. check
     * calls it after compare, where bean is already known to be non-null.
     */
    private static Boolean checkBean(VersionBean bean) {
        if (bean == null) {
            return false;
        }
        if (bean.apkDesc == null) {
            return false;
        }
        if (bean.apkUrl == null) {
            return false;
        }
        if (bean.apkSize == null) {
            return false;
        }
        if (bean.isForceUpdate == null) {
            return false;
        }
        if (bean.version == null) {
            return false;
        }
        return true;
    }

    /**
     * 按 x.y.z 三段逐位比较版本号
     *
     * @param service 服务器版本
     * @param client  客户端版本
     * @return true:更新；false:不更新;
     */
    private static Boolean compare(String service, String client) {
        // Reads the first three dot-separated parts of each string as integers and compares them
        // in order, so "1.2.10" beats "1.2.9" numerically rather than textually. Any parse error,
        // or a string with fewer than three parts, makes the method return false; parts beyond the
        // third are ignored.
        try {
            String[] asplit = service.split("\\.");
            int a1 = Integer.parseInt(asplit[0]);
            int a2 = Integer.parseInt(asplit[1]);
            int a3 = Integer.parseInt(asplit[2]);

            String[] bsplit = client.split("\\.");
            int b1 = Integer.parseInt(bsplit[0]);
            int b2 = Integer.parseInt(bsplit[1]);
            int b3 = Integer.parseInt(bsplit[2]);

            // A later difference decides only when the earlier ones are zero: for "2.0.0" against
            // "1.9.9", dec1 is 1 and true is returned at once.
            int dec1 = a1 - b1;
            int dec2 = a2 - b2;
            int dec3 = a3 - b3;

            if (dec1 > 0) {
                return true;
            } else if (dec1 < 0) {
                return false;
            }
            if (dec2 > 0) {
                return true;
            } else if (dec2 < 0) {
                return false;
            }

            // Equal versions give false, so check never prompts to reinstall the version already
            // running.
            if (dec3 > 0) {
                return true;
            } else if (dec3 < 0) {
                return false;
            } else if (dec3 == 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
