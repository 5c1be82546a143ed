/*
 * Runs as the launch activity: it syncs a device record with Firestore, clears stored passwords
 * after more than seven days without use, and prepares the book database before opening
 * MainActivity. In onCreate, checkUserLocally and checkUserActive run first, and both read and
 * write the same private SharedPreferences file. checkUserLocally starts readUser only when the
 * stored last-version value differs from the installed version name. readUser then calls either
 * checkUser and updateUserData, or addUser, and each of those paths saves the same values locally
 * through storeUser. On the UI side, the database check, the optional storage-permission request
 * and DbInitializer all end in startCC, which replaces this activity with MainActivity.
 */
package com.torbeto.cclibrary;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.FirebaseStore.DeviceInfo;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.PasswordManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.torbeto.cclibrary.CCApplication.getAppContext;
import static com.torbeto.cclibrary.Data.getBuilder;
import static com.torbeto.cclibrary.Data.l;

public class SplashScreen extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE=1;
    /**
     * Name of the SharedPreferences file that holds every key below.
     */
    private static final String ACCOUNT_PREFS_NAME = "CALIBRE_COMPANION_PREFS";
    private static final String USER_VERSION_NAME = "USER_VERSION_NAME";
    private static final String USER_VERSION_CODE = "USER_VERSION_CODE";
    private static final String USER_PAID_APP = "USER_PAID_APP";
    private static final String USER_LAST_VERSION = "USER_LAST_VERSION";
    private static final String USER_UUID = "USER_UUID";
    /**
     * Holds the date of the last launch as an "MM/dd/yyyy" string.
     */
    private static final String USER_ACTIVE_TIME_PREF="USER_ACTIVE_TIME_PREF";
    /**
     * Set in onCreate before checkUserLocally runs, because readUser receives this field.
     */
    FirebaseFirestore db;
    CollectionReference userData;
    DeviceInfo deviceInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Access a Cloud Firestore instance from your Activity
        db = FirebaseFirestore.getInstance();
        // Reference to "temp-users". Methods that write documents call db.collection("temp-users")
        // again rather than using this field.
        userData = db.collection("temp-users");
        deviceInfo = new DeviceInfo(this);
        // Must come after db and deviceInfo are set, since the Firestore read it may start uses
        // both.
        checkUserLocally();
        checkUserActive();
        MetadataManager mm=MetadataManager.getInstance();
        // A null manager means the book database cannot be opened, so the activity ends without
        // reaching MainActivity.
        if (mm==null) {
            Toast.makeText(this, R.string.ccDatabaseCorrupted, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.ccDatabaseCorrupted, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.ccDatabaseCorrupted, Toast.LENGTH_LONG).show();
            finish();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Above Android 10 no storage permission is requested, we
            // only need to see if the database has to be initialized.
            if (mm.dbVersionChangeNeeded()) {
                // The splash layout is shown only while DbInitializer runs; startCC is called from
                // its onPostExecute.
                setContentView(R.layout.splash_layout);
                DbInitializer dbi = new DbInitializer();
                dbi.execute();
            } else {  // We have the library up and running.
                startCC();
            }
        } else {
            // Below API 30 the app needs write access to external storage, and it asks for it only
            // when the permission is currently denied.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                setContentView(R.layout.splash_layout);
                l("No permissions!");
                AlertDialog.Builder builder = getBuilder(this);
                builder.setTitle(R.string.marshmallowNeedPermissionsTitle);
                builder.setMessage(R.string.marshmallowNeedPermissionsSummary);
                // The dialog cannot be dismissed by tapping outside it, so the user must pick
                // either button.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Responsibility of contract has been passed back to the activity
                        ActivityCompat.requestPermissions(SplashScreen.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                    }
                });
                // Cancel ends the activity, because nothing past this point runs without the
                // permission.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(SplashScreen.this, R.string.marshmallowCantRunWithoutPermissions, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                builder.show();
            } else {
                if (mm.dbVersionChangeNeeded()) {
                    // The database needs to be initialized.
                    setContentView(R.layout.splash_layout);
                    DbInitializer dbi = new DbInitializer();
                    dbi.execute();
                } else {  // We have the library up and running.
                    startCC();
                }
            }
        }


    }

    private void readUser(FirebaseFirestore db) {
        Gson gson = new Gson();
        String myJson = gson.toJson(deviceInfo);
        l("readUser "," my obj "+myJson);
        Log.d("CalibreAndroid", "readUser my obj " + myJson);
        // Looks up the device's record by UUID in the "users" collection. Only the first match is
        // used.
        db.collection("users")
                .whereEqualTo("UUID",deviceInfo.getUUID())
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // No matching record means this device is new, so a record is created
                        // through addUser.
                        if (queryDocumentSnapshots.getDocuments().size() > 0) {
                            DocumentSnapshot snapshot=queryDocumentSnapshots.getDocuments().get(0);

                            Map<String, Object> userMap=snapshot.getData();
                            l("readUser: ",new Gson().toJson(userMap));
                            String uuid = "";

                            if (userMap.containsKey("UUID")) {
                                uuid = (String) userMap.get("UUID");
                            }
                            String versionName = "";

                            if (userMap.containsKey("versionName")) {
                                versionName = (String) userMap.get("versionName");
                            }
                            // The record is used only when it has a non-empty UUID and versionName
                            // and the UUID equals this device's UUID; otherwise nothing is written
                            // or stored.
                            if (uuid!=null && !uuid.equals("") && versionName!=null && !versionName.equals("") && uuid.equals(deviceInfo.getUUID())) {
                                checkUser(userMap);
                                updateUserData(db, snapshot,userMap);
                            }
                        } else {
                            addUser(db);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("CalibreAndroid ",e.toString());
                }
        });
    }
    /**
     * Merges the installed version into the fetched record, saves it locally, and writes it to the
     * "temp-users" document that has the same id as the matched "users" document. paidApp defaults
     * to true when the record lacks it.
     */
    private void updateUserData(FirebaseFirestore db, DocumentSnapshot snapshot,Map<String, Object> userMap) {
        try {
            String versionNameTemp="";
            PackageInfo pInfoTemp = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNameTemp=pInfoTemp.versionName;
            boolean paidApp=true;
            if (userMap.containsKey("paidApp")) {
                paidApp= (boolean) userMap.get("paidApp");
            }
            String lastVersionTemp="";
            if (userMap.containsKey("lastVersion")) {
                // Only runs when the record already has a lastVersion key. Example: the record
                // says "5.3" and the installed version is "5.4", so lastVersion becomes "5.4". On
                // the next launch checkUserLocally finds "5.4" stored and skips the Firestore
                // read. When the versions are equal, lastVersion stays "", so the read happens
                // again.
                if(!((String) userMap.get("versionName")).equals(versionNameTemp)){
                    lastVersionTemp=versionNameTemp;
                }
            }
            userMap.put("paidApp",paidApp);
            userMap.put("lastVersion",lastVersionTemp);
            userMap.put("UUID",deviceInfo.getUUID());
            userMap.put("versionName",deviceInfo.getVersionName());
            userMap.put("versionCode",deviceInfo.getVersionCode());
            // Saves locally before the network write, so the local values do not depend on
            // Firestore succeeding.
            storeUser(deviceInfo.getUUID(),deviceInfo.getVersionName(),deviceInfo.getVersionCode(),paidApp,lastVersionTemp);
            db.collection("temp-users").document(snapshot.getId())
                    .set(userMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void documentReference) {
                            l("updateUser "," onSuccess");
                        }
                    }).addOnCanceledListener(new OnCanceledListener(){
                @Override
                public void onCanceled(){
                    l("updateUser","onCanceled");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    l("updateUser","onFailure");
                }
            });
        } catch (Exception e) {
            // Catches NameNotFoundException and any ClassCastException from the casts on map
            // values; both are only logged.
            l("updateUser ",e);
        }
    }

    /**
     * Only logs a result and changes no state. It compares version names as digits with the dots
     * removed.
     */
    private void checkUser(Map<String, Object> userMap) {
        try {
            String versionNameTemp="";
            PackageInfo pInfoTemp = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNameTemp=pInfoTemp.versionName;

            String uuid="";
            if (userMap.containsKey("UUID")) {
                uuid = (String) userMap.get("UUID");
            }
            String versionName="";
            if (userMap.containsKey("versionName")) {
                versionName = (String) userMap.get("versionName");
            }
            boolean paidApp=true;
            if (userMap.containsKey("paidApp")) {
                paidApp= (boolean) userMap.get("paidApp");
            }
            String lastVersion="";
            if (userMap.containsKey("lastVersion")) {
                lastVersion = (String) userMap.get("lastVersion");
            }
            // Example: installed "5.4.2" becomes 542 and stored "5.4.1" becomes 541. Since 542 >
            // 541 and paidApp is true, the purchased message is logged. A name that contains
            // non-digits makes parseLong throw, and the catch below logs it.
            if(Long.parseLong(versionNameTemp.replace(".","")) > Long.parseLong(versionName.replace(".","")) && paidApp){
                // User purchased the app
                l("checkUser","BillingConstants.isPaidUser purchased");
            } else {
                // User didnt purchase the app
                l("checkUser","BillingConstants.isPaidUser not purchased");
            }
        } catch (Exception e) {
            l("Error checkUser",e);
        }
    }
    /**
     * Same merge-and-write as updateUserData, but it takes a QueryDocumentSnapshot. When the
     * versions differ, it records the stored version name rather than the installed one as
     * lastVersion.
     */
    private void updateUser(FirebaseFirestore db, QueryDocumentSnapshot doc,Map<String, Object> userMap) {
        // Check if the user paid for the app
        try {
            boolean paidApp=true;
            if (userMap.containsKey("paidApp")) {
                paidApp= (boolean) userMap.get("paidApp");
            }
            String lastVersion="";
            if (userMap.containsKey("lastVersion")) {

                String versionName=(String) userMap.get("versionName");
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if(!versionName.equals(pInfo.versionName)){
                    lastVersion=versionName;
                }
            }
            userMap.put("paidApp",paidApp);
            userMap.put("lastVersion",lastVersion);
            userMap.put("UUID",deviceInfo.getUUID());
            userMap.put("versionName",deviceInfo.getVersionName());
            userMap.put("versionCode",deviceInfo.getVersionCode());
            storeUser(deviceInfo.getUUID(),deviceInfo.getVersionName(),deviceInfo.getVersionCode(),paidApp,lastVersion);
            db.collection("temp-users").document(doc.getId())
                .set(userMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void documentReference) {
                        l("updateUser "," onSuccess");
                    }
                }).addOnCanceledListener(new OnCanceledListener(){
                    @Override
                    public void onCanceled(){
                        l("updateUser","onCanceled");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    l("updateUser","onFailure");
                }
            });
        } catch (Exception e) {
            l("updateUser ",e);
        }
    }
    /**
     * Writes all five values with apply(), which saves in the background. These are the keys that
     * checkUserLocally reads on later launches.
     */
    private void storeUser(String uuid,String versionName,Integer versionCode,boolean isPaid,String lastVersion) {
        Log.e("CalibreAndroid","store user");
        SharedPreferences pref = getAppContext().getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(USER_UUID,uuid);
        ed.putString(USER_VERSION_NAME,versionName);
        ed.putInt(USER_VERSION_CODE,versionCode);
        ed.putBoolean(USER_PAID_APP,isPaid);
        ed.putString(USER_LAST_VERSION,lastVersion);
        ed.apply();
        Log.e("CalibreAndroid","store user finish");
    }
    /**
     * Creates a record for a device that has none: paidApp is true and lastVersion is "".
     * Firestore picks the new document's id.
     */
    private void addUser(FirebaseFirestore db) {
        deviceInfo.setPaidApp(true);
        deviceInfo.setLastVersion("");
        Map<String, Object> user = new HashMap<>();
        user.put("UUID",deviceInfo.getUUID());
        user.put("versionName",deviceInfo.getVersionName());
        user.put("versionCode",deviceInfo.getVersionCode());
        user.put("paidApp",deviceInfo.isPaidApp());
        user.put("lastVersion",deviceInfo.getLastVersion());
        // lastVersion is saved as "", so on the next launch checkUserLocally still sees a mismatch
        // and queries Firestore again.
        storeUser(deviceInfo.getUUID(),deviceInfo.getVersionName(),deviceInfo.getVersionCode(),deviceInfo.isPaidApp(),deviceInfo.getLastVersion());
        db.collection("temp-users")
                .add(user)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        l("addUser","onSuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        l("addUser Error adding document",e);
                    }
                }).addOnCanceledListener(new OnCanceledListener(){
            @Override
            public void onCanceled(){
                l("addUser","onCanceled");
            }
        });
    }

    private void startCC(){
        String hashKey="UNKNOWN";
        try {
            // The flag 64 is PackageManager.GET_SIGNATURES. The first signature's hashCode is
            // formatted as uppercase hex, and any failure leaves "UNKNOWN".
            hashKey = Data.formatString("%X",getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 64).signatures[0].hashCode());
        } catch (Throwable e) {

        }
        CCAnalytics.log("App Started","Full GP Flavor",hashKey);
        CCAnalytics.logStringValue("App Language", AppSettings.getCcLanguage(getApplicationContext()));
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this splash from the back stack, so Back from
        // MainActivity does not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    l("Permission granted.");
                    MetadataManager mm=MetadataManager.getInstance();
                    // Same branch as in onCreate: the database is initialized in the background
                    // first, or MainActivity opens at once.
                    if (mm.dbVersionChangeNeeded()) {
                        // We must create the database.
                        setContentView(R.layout.splash_layout);
                        DbInitializer dbi = new DbInitializer();
                        dbi.execute();
                    } else {  // We have the library up and running.
                        startCC();
                    }
                } else {
                    // Permission denied: the app cannot run without it.
                    l("no permissions. Finish");
                    Toast.makeText(this, R.string.marshmallowCantRunWithoutPermissions, Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }
    // Manage an async task to initialize the database
    private class DbInitializer extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params){
            try{
                MetadataManager.getInstance().initializeDb();
                // Keeps the splash visible for one extra second after initialization.
                Thread.sleep(1000);
            } catch (Throwable e) {
                // Failures are only logged; onPostExecute still calls startCC.
                l("Initializing DB threw exception",e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void v){
            startCC();
        }
    }
    /**
     * This very basic method will check if the user has
     * passed more than 7 days without using the app.
     * <p>
     * If user hasn't used the app in the last 7 days,
     * this will remove any stored password, this is an
     * added security feature.
     */
    private void checkUserActive() {
        try {
            Date c = Calendar.getInstance().getTime();
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            String formattedDate = df.format(c);
            Log.e("CalibreAndroid c date", String.valueOf(Calendar.getInstance().getTime()));
            SharedPreferences pref = getAppContext().getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
            String activeDate = pref.getString(USER_ACTIVE_TIME_PREF, "");
            // The day check needs a previously stored date; the empty default marks a launch with
            // none stored yet.
            if (activeDate != "") {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Date date1 = sdf.parse(formattedDate);
                Date date2 = sdf.parse(activeDate);
                // Math.abs makes a stored date in the future count the same as one in the past.
                long diff = Math.abs(date1.getTime() - date2.getTime());
                // Divides milliseconds by 86,400,000. Example: 01/01/2024 to 01/10/2024 gives 9,
                // which is more than 7, so passwords are deleted; a gap of exactly 7 days keeps
                // them.
                long diffDays = diff / (24 * 60 * 60 * 1000);
                String dayDifference = Long.toString(diffDays);
                Log.e("CalibreAndroid", "dayDifference " + dayDifference);
                if (Long.parseLong(dayDifference) > 7) {
                    PasswordManager.deletePasswords(this);
                    Log.e("CalibreAndroid", "deletePasswords");
                } else {
                    Log.e("CalibreAndroid", "not deletePasswords");
                }
            }
            // Today's date is saved on every launch, so the gap is always measured from the
            // previous launch.
            SharedPreferences.Editor ed = pref.edit();
            ed.putString(USER_ACTIVE_TIME_PREF, formattedDate);
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * This very basic method will check if the user installed
     * a new version of the app.
     * If so then it will update its data in the firebase
     *
     * Firebase is only read when the stored data is not up to date.
     */
    private void checkUserLocally() {
        try {
            SharedPreferences pref = getAppContext().getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
            String UUID = pref.getString(USER_UUID, "");
            if (UUID != null && !UUID.equals("")) {
                String lastVersion = pref.getString(USER_LAST_VERSION, "");
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // The read is skipped only when the stored lastVersion equals the installed
                // version name.
                if (lastVersion != null && lastVersion.equals(pInfo.versionName)) {
                    Log.e("CalibreAndroid", "Data is updated");
                } else {
                    readUser(db);
                }
            } else {
                readUser(db);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
