/*
 * Runs runtime permission requests as a chain. request drops permissions already held, then hands
 * a PermissionRequestImpl to the callback's onRationalShow. Its proceed stores it in sRequests
 * under a fresh request code and starts PermissionHelperActivity. That activity asks the system
 * and then calls onRequestPermissionResult with the code, which takes the stored request out,
 * rechecks the permissions and reports never-ask-again, denial or grant to the callback.
 * WRITE_SETTINGS and SYSTEM_ALERT_WINDOW are checked through Settings rather than the normal
 * permission check. getPermissionExplain gives the readable group names used by the denial dialog
 * and the never-ask record.
 */
package com.peldelia.manage.base.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.peldelia.manage.R;
import com.vondear.rxtools.RxTool;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionHelper {

    /**
     * Application context from RxTool, taken when the class loads; every activity start,
     * permission check and string lookup here uses it.
     */
    private static Context sApplicationContext;
    /**
     * Pending requests keyed by request code; an entry lives from proceed until its result is
     * handled.
     */
    private static SparseArray<PermissionRequestImpl> sRequests;
    /**
     * Starts at 1 and grows by one for each proceed.
     */
    private static AtomicInteger sRequestCodeGen;
    static {
        sApplicationContext = RxTool.getContext().getApplicationContext();
        sRequests = new SparseArray<>();
        sRequestCodeGen = new AtomicInteger(1);
    }

    private static int getRequestCode() {
        return sRequestCodeGen.getAndIncrement();
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    private static class PermissionRequestImpl implements PermissionRequest {

        private PermissionResultCallBack mResultCallBack;
        private String[] mPermissions;
        private String[] mNeedReqPermissions;

        public PermissionRequestImpl(String[] reqPermissions,String[] needReqPermissions,PermissionResultCallBack callBack){
            mPermissions = reqPermissions;
            mResultCallBack = callBack;
            mNeedReqPermissions = needReqPermissions;
        }

        @Override
        public void proceed() {
            int requestCode = getRequestCode();
            // The mask keeps the low 15 bits, so codes stay within 0 to 32767; for example, 32768
            // becomes 0.
            requestCode = requestCode & 0b0111111111111111;//requestCode只能使用低16位
            // Stored before the activity starts, so the result can find this request by its code.
            sRequests.put(requestCode,this);
            requestPermissions(mNeedReqPermissions,requestCode);
        }
        @Override
        public void cancel() {
            // No system prompt is shown; every permission still missing is reported as denied.
            mResultCallBack.onPermissionDenied(mNeedReqPermissions);/*归类为被拒绝处理*/
        }
    }


    public static void request(String[] permissions,PermissionResultCallBack callBack){
        if(sApplicationContext == null) throw new RuntimeException("Before call PermissionHelper.request(), you must call PermissionHelper.init() once to set a context!");

        if(Looper.myLooper() != Looper.getMainLooper()) throw  new RuntimeException("request permission only can run in MainThread!");

        // An empty array counts as granted without any prompt.
        if(permissions.length == 0){
            callBack.onPermissionGranted();
            return;
        }

        String[] needReqPermissions = getPermissionListNeedReq(permissions);
        // Also granted at once when every permission is already held; the helper returns null, not
        // an empty array, in that case.
        if(needReqPermissions == null || needReqPermissions.length == 0){
            callBack.onPermissionGranted();
            return;
        }

        // The callback chooses to proceed or cancel; BasePermissionResultCallBack proceeds
        // straight away.
        callBack.onRationalShow(new PermissionRequestImpl(permissions,needReqPermissions,callBack));

    }

    private static void requestPermissions(String[] needReqPermissions, int requestCode) {
        Intent intent = new Intent(sApplicationContext, PermissionHelperActivity.class);
        intent.putExtra("permissions", needReqPermissions);
        intent.putExtra("requestCode", requestCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sApplicationContext.startActivity(intent);
    }

    /**
     * Returns the permissions not yet held, in input order, or null if none are missing; {CAMERA,
     * RECORD_AUDIO} with only CAMERA held gives {RECORD_AUDIO}.
     */
    private static String[] getPermissionListNeedReq(String[] permissions) {

        ArrayList<String> needReqPermissions = new ArrayList<>();
        for (String permission : permissions) {
            boolean grant = false;
            if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                grant = Settings.System.canWrite(sApplicationContext);
            } else if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                grant = Settings.canDrawOverlays(sApplicationContext);
            } else {
                grant = (ContextCompat.checkSelfPermission(sApplicationContext,permission) == PackageManager.PERMISSION_GRANTED);
            }
            if (!grant) {
                needReqPermissions.add(permission);
            }
        }
        if(needReqPermissions.size() == 0) return null;
        return needReqPermissions.toArray(new String[needReqPermissions.size()]);
    }

    static void onRequestPermissionResult(int requestCode, ArrayList<String> deniedPermissions, ArrayList<String> neverAskAgainPermissions){
        PermissionRequestImpl request = sRequests.get(requestCode);
        // Removed before the null check, so each code is answered at most once and an unknown code
        // is ignored.
        sRequests.remove(requestCode);
        if(request == null) return;
        // Rechecks the full original list, not only the subset that was asked for.
        String[] needReqPermissions = getPermissionListNeedReq(request.mPermissions);/*重新检查仍未授予的权限*/
        // Never-ask-again is reported first and does not replace the grant or denial that follows.
        if(neverAskAgainPermissions.size() > 0){
            request.mResultCallBack.onNeverAskAgain(neverAskAgainPermissions.toArray(new String[neverAskAgainPermissions.size()]));
        }
        // A denial from the activity wins. Otherwise the request is granted only if the recheck
        // finds nothing missing. For example, an empty denied list while CAMERA is still not held
        // reports CAMERA as denied.
        if(deniedPermissions.size() > 0){
            request.mResultCallBack.onPermissionDenied(deniedPermissions.toArray(new String[deniedPermissions.size()]));
        }else if(needReqPermissions == null || needReqPermissions.length <= 0){
            request.mResultCallBack.onPermissionGranted();
        }else {
            request.mResultCallBack.onPermissionDenied(needReqPermissions);
        }
    }

    /**
     * Maps a permission to its group's display string; null input gives null, and unlisted
     * permissions give empty text.
     */
    public static String getPermissionExplain(String p) {
        String explain = "";
        if (p == null){
            return null;
        }else if(p.equals(Manifest.permission.READ_CALENDAR) || p.equals(Manifest.permission.WRITE_CALENDAR)){
            explain = sApplicationContext.getString(R.string.rili);
        }else if(p.equals(Manifest.permission.CAMERA)){
            explain = sApplicationContext.getString(R.string.camera);
        }else if(p.equals(Manifest.permission.READ_CONTACTS) || p.equals(Manifest.permission.WRITE_CONTACTS) || p.equals(Manifest.permission.GET_ACCOUNTS)){
            explain = sApplicationContext.getString(R.string.contact);
        }else if(p.equals(Manifest.permission.ACCESS_FINE_LOCATION) || p.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            explain = sApplicationContext.getString(R.string.position_info);
        }else if(p.equals(Manifest.permission.RECORD_AUDIO)){
            explain = sApplicationContext.getString(R.string.macphone);
        }else if(p.equals(Manifest.permission.READ_PHONE_STATE)
                || p.equals(Manifest.permission.CALL_PHONE) || p.equals(Manifest.permission.READ_CALL_LOG)
                || p.equals(Manifest.permission.WRITE_CALL_LOG) || p.equals(Manifest.permission.ADD_VOICEMAIL)
                || p.equals(Manifest.permission.USE_SIP) || p.equals(Manifest.permission.PROCESS_OUTGOING_CALLS)){
            explain = sApplicationContext.getString(R.string.telphone);
        }else if(p.equals(Manifest.permission.BODY_SENSORS)){
            explain = sApplicationContext.getString(R.string.body_sense);
        }else if(p.equals(Manifest.permission.SEND_SMS) || p.equals(Manifest.permission.RECEIVE_SMS) || p.equals(Manifest.permission.READ_SMS)
                || p.equals(Manifest.permission.RECEIVE_WAP_PUSH)|| p.equals(Manifest.permission.RECEIVE_MMS)){
            explain = sApplicationContext.getString(R.string.sms);
        }else if(p.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            explain = sApplicationContext.getString(R.string.storage_space);
        }

        return explain;
    }
}
