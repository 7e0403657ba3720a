/*
 * Requests runtime permissions for MainActivity and reports each permission's state to the page
 * through OnPermissionChanged. The codes are 1 for granted, 0 when a rationale should be shown,
 * and -1 when neither applies. Single requests store their callback by request code in callbacks,
 * and onRequestPermissionsResult removes it once the callback has been called. checkPermissions
 * instead queues permissions in pendingPermissions and keeps a single pendingCallback, which
 * results for codes 3000 and 3002 complete. Callbacks fire only if the activity forwards its
 * permission results to onRequestPermissionsResult.
 */
package app.billing;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import com.peldevan.MainActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class PermissionRequester {
    public MainActivity mainActivity;

    public interface PermissionCallback{
        /**
         * resultCode is the request code the result came from.
         */
        void onResult(int resultCode, boolean granted);
    }

    /**
     * Only handlePermission with ref -100 adds entries. In checkPermissions that is RECORD_AUDIO
     * alone, so storage and camera are reported but never queued.
     */
    public ArrayList<String> pendingPermissions;
    public PermissionCallback pendingCallback;
    /**
     * One callback per request code. A new request with the same code replaces the old callback.
     */
    public Hashtable<Integer, PermissionCallback> callbacks;

    public PermissionRequester(MainActivity activity){
        mainActivity = activity;
        pendingPermissions = new ArrayList<>();
        callbacks = new Hashtable<>();
    }

    public void requestCameraPermission(PermissionCallback callback) {

        Log.d("[BRBR] PermissionHndlr", "checkCameraPermission");

        // Storage and camera are asked for together under code 3004. The 3004 result grants only
        // if every permission is granted.
        String[] permArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        Integer key = 3004;

        // Any earlier callback for 3004 that has not been answered is dropped.
        callbacks.remove(key);
        callbacks.put(key, callback);

        mainActivity.requestPermissions(permArray, key);
    }

    /**
     * Returns true when no permission was queued. Example: microphone not granted and no rationale
     * shown gives pendingPermissions [RECORD_AUDIO], so it returns false and keeps the callback.
     * The list is not cleared here, so entries left from an earlier call also make it return
     * false.
     */
    public boolean checkPermissions(PermissionCallback callback){

        boolean alreadyGranted = true;
        pendingCallback = null;

        handlePermission(Manifest.permission.RECORD_AUDIO, -100);
        handlePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, -101);
        handlePermission(Manifest.permission.CAMERA, -101);

        if(pendingPermissions.size() > 0){
            alreadyGranted = false;
            pendingCallback = callback;
        }

        return alreadyGranted;
    }

    /**
     * If the permission is already granted, the callback runs at once and is not stored. Otherwise
     * it is stored and the system dialog is requested. The result reaches it only for codes 3001,
     * 3003, 3004 and 3005.
     */
    public final void requestPermission(PermissionCallback callback, String permission, int requestCode){

        Integer key = requestCode;
        callbacks.remove(key);

        switch (mainActivity.checkSelfPermission(permission)) {
            case PackageManager.PERMISSION_GRANTED:
                callback.onResult(requestCode, true);
                break;

            default:
                callbacks.put(key, callback);

                mainActivity.requestPermissions(
                       new String[]{permission},
                        requestCode);

                break;
        }
    }

    /**
     * ref -100 and -101 mean "read the current state". Any other value is taken as a grant result
     * (PERMISSION_GRANTED is 0, PERMISSION_DENIED is -1). Example: CAMERA with PERMISSION_DENIED
     * and no rationale reports -1. With ref -100 the same case would be queued and nothing
     * reported.
     */
    public final void handlePermission(String permission, int ref) {

        int state;
        if(ref == -100 || ref == -101){
            state = mainActivity.checkSelfPermission(permission);
        }else{
            state = ref;
        }

        String optionKey;

        switch (permission){
            case android.Manifest.permission.RECORD_AUDIO:
                optionKey = "mic";
                break;

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                optionKey = "write";
                break;

            case android.Manifest.permission.CAMERA:
                optionKey = "camera";
                break;

            // Permissions other than these three are still checked and queued, but nothing is
            // reported to the page for them.
            default:
                optionKey = null;
                break;
        }

        if (state == PackageManager.PERMISSION_GRANTED) {
            Log.d("[BRBR] PermissionHndlr", "handlerPermission: " + permission + " GRANTED");

            if(optionKey != null) {
                mainActivity.runScriptFirst("AndroidHandler.OnPermissionChanged(\"" + optionKey + "\", 1)");
            }
        }
        else if (mainActivity.shouldShowRequestPermissionRationale(permission)) {
            Log.d("[BRBR] PermissionHndlr", "handlerPermission: " + permission + " NEED TO ASK");

            if(ref == -100) {
                pendingPermissions.add(permission);
            }

            if(optionKey != null) {
                mainActivity.runScriptFirst("AndroidHandler.OnPermissionChanged(\""+optionKey+"\", 0)");
            }
        } else {
            Log.d("[BRBR] PermissionHndlr", "handlerPermission: " + permission + " INIT or NEVER ASK");

            // With ref -100 the permission is queued and no state is reported, so the page hears
            // about it only after the answer arrives.
            if(ref == -100) {
                pendingPermissions.add(permission);
            } else {
                if(optionKey != null) {
                    mainActivity.runScriptFirst("AndroidHandler.OnPermissionChanged(\"" + optionKey + "\", -1)");
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("[BRBR] PermissionHndlr", "permissionReceived: " + requestCode);

        switch (requestCode) {
            case 3000:
            case 3002: {
                // Each answered permission is reported and then removed from the queue.
                for (int i = 0; i < permissions.length; i++) {
                    handlePermission(permissions[i], grantResults[i]);
                    pendingPermissions.remove(permissions[i]);
                }

                // 반드시 순서상 이거 아래에 있어야 함. 더 이상 응답이 없는 권한들을 이전 응답으로 채워줌
                for (int i = 0; i < pendingPermissions.size(); i++) {
                    handlePermission(pendingPermissions.get(i), PackageManager.PERMISSION_DENIED);
                }

                pendingPermissions.clear();

                if(pendingCallback != null){
                    // The pending callback always receives true, whatever was granted.
                    pendingCallback.onResult(requestCode, true);
                    pendingCallback = null;
                }

                break;
            }

            case 3001:
            case 3003:
            case 3005: {
                Integer key = requestCode;
                PermissionCallback callback = callbacks.get(key);
                // A result for a code with no stored callback is ignored, including the report to
                // the page.
                if (callback != null) {

                    for (int i = 0; i < permissions.length; i++) {
                        handlePermission(permissions[i], grantResults[i]);
                    }

                    // Only the first result decides. Example: requestPermission(callback, CAMERA,
                    // 3001) answered with a denial calls callback.onResult(3001, false).
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callback.onResult(requestCode, true);
                    } else {
                        callback.onResult(requestCode, false);
                    }

                    callbacks.remove(key);
                }
                break;
            }

            case 3004: {
                Integer key = requestCode;
                PermissionCallback callback = callbacks.get(key);
                if (callback != null) {

                    Boolean granted = true;

                    // An empty result, as when the request is interrupted, counts as not granted.
                    if(permissions.length == 0){
                        granted = false;
                    }

                    for (int i = 0; i < permissions.length; i++) {
                        handlePermission(permissions[i], grantResults[i]);

                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            granted = false;
                        }
                    }

                    callback.onResult(requestCode, granted);
                    callbacks.remove(key);
                }

                break;
            }
        }
    }
}
