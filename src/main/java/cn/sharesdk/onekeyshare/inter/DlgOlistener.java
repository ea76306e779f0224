/*
 * Callback that hands a Dialog to its implementer through oListener.
 */
package cn.sharesdk.onekeyshare.inter;

import android.app.Dialog;

/** 对话框监听器 */
public interface DlgOlistener {
    public abstract void oListener(Dialog oDialog);
}
