/*
 * Routes a tapped push notification into the app. When the notification is clicked, onMessage asks
 * isExistMainActivity whether MyFlutterActivity is the root of a running task. If it is not, the
 * activity launches it in a new task. In both cases this activity then finishes, so it only passes
 * through.
 */
package com.teldenix.medical.helper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teldenix.medical.MyFlutterActivity;
import com.umeng.message.UmengNotifyClickActivity;

import java.util.Iterator;
import java.util.List;

public class MipushTestActivity extends UmengNotifyClickActivity {
    private static final String TAG = MipushTestActivity.class.getSimpleName();

    @Override
    public void onMessage(Intent intent) {
        Log.e(TAG,"onMessage");
        // The Umeng base class handles the message first, before this activity decides whether to
        // launch anything.
        super.onMessage(intent);
        if(!isExistMainActivity(MyFlutterActivity.class)) {
            Log.e(TAG,"is not ExistMainActivit");
            Intent mainIntent = new Intent(this, MyFlutterActivity.class);
            // FLAG_ACTIVITY_NEW_TASK gives the main screen its own task when none is running.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            finish();
            return;
        }else{
            Log.e(TAG,"is ExistMainActivit");
            finish();
        }

    }
    /**
     * 判断是否存在Activity
     */
    private boolean isExistMainActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        Log.e(TAG,cmpName.toString());
        boolean flag = false;
        if (cmpName != null) { // 说明系统中存在这个activity
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Only up to ten running tasks are scanned, so a main activity rooted in an eleventh
            // task would count as absent and be launched again.
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10);
            Log.e(TAG,"" + taskInfoList.get(0).numActivities);
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                Log.e(TAG,taskInfo.baseActivity.toString());
                // Only each task's base activity is compared, so MyFlutterActivity sitting above
                // another root activity does not count as existing.
                if (taskInfo.baseActivity.equals(cmpName)) { // 说明它已经启动了
                    flag = true;
                    break;  //跳出循环，优化效率
                }
            }
        }
        return flag;
    }
}
