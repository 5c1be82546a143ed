/*
 * Builds a dialog where the user enters the content server's address and port, plus an optional
 * alternate address and port, then checks the entries and saves them through AppSettings. The
 * constructor inflates the layout, wires the listeners and fills the fields from stored settings,
 * or switches to automatic mode when no address is stored. showCsIpDialog creates the AlertDialog
 * and, once it is shown, replaces the OK and Use Defaults handlers so that doOk decides when the
 * dialog closes. doOk runs its checks in a fixed order and stops at the first failure, showing a
 * message box. That box's "do anyway" button sets the check's bit in testsRun and reruns doOk, so
 * checks the user has accepted are skipped. Settings are written and the dialog dismissed only
 * after every remaining check passes, and showCsIpDialog must run first because doOk and
 * showMessageBox read the dialog field.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class ContentServerIPDialog { // create the dialog to get the IP address and port for the content server
    // and for the alternate access

    int testsRun = 0;
    /**
     * Each check flag is a distinct power of two, so flags can be ORed into testsRun and tested
     * singly. A set bit means the user chose to ignore that check.
     */
    private static final int MISSING_IP_ADDRESS = 1;
    private static final int MISSING_PORT_TEST = 2;
    private static final int WD_NO_IP_ADDRESS = 4;
    private static final int INVALID_URL = 8;
    private static final int INVALID_PORT = 32;
    private final Context context;
    private static final int MISSING_ALT_IP_ADDRESS = 64;
    private static final int MISSING_ALT_PORT = 128;
    private static final int HOST_IS_LOCAL_3G = 2048;
    private static final int INVALID_ALT_URL = 256;
    private static final int INVALID_ALT_PORT = 512;
    /**
     * Permits everything on this thread, so InetAddress lookups can run while the address checks
     * execute, even on the thread that handles the button click.
     */
    private final StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
    /**
     * Captured when the object is built and restored after every lookup, so the relaxed policy
     * never outlives one check.
     */
    private final StrictMode.ThreadPolicy originalPolicy = StrictMode.getThreadPolicy();

    private final View view;
    private AlertDialog dialog;
    private final EditText ipAddress;
    private final CheckBox useSameIpAddress;
    private final CheckBox boxContainsUrl;
    private final EditText csPort;
    private final EditText ipAddress3g;
    private final CheckBox allow3g;
    private final CheckBox csIpIsUrlAlt;
    private final EditText csPortAlt;

    public ContentServerIPDialog(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.cs_ip_address_dialog, null);
        ipAddress = view.findViewById(R.id.ipAddress);
        ipAddress.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        ipAddress3g = view.findViewById(R.id.ipAddress3g);
        ipAddress3g.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        useSameIpAddress = view.findViewById(R.id.csUseSameIP);
        Data.setCheckboxTextColor(context, useSameIpAddress);
        boxContainsUrl = view.findViewById(R.id.csIpIsUrl);
        Data.setCheckboxTextColor(context, boxContainsUrl);
        allow3g = view.findViewById(R.id.csForceWiFi);
        Data.setCheckboxTextColor(context,allow3g);
        csPort = view.findViewById(R.id.ipCsPort);
        csIpIsUrlAlt = view.findViewById(R.id.csIpIsUrl3g);
        Data.setCheckboxTextColor(context, csIpIsUrlAlt);
        csPortAlt = view.findViewById(R.id.ipCsPort3g);
        useSameIpAddress.setOnCheckedChangeListener(useSameIpAddressListener);
        boxContainsUrl.setOnCheckedChangeListener(boxContainsUrlListener);
        csIpIsUrlAlt.setOnCheckedChangeListener(csIpIsUrl3gListener);
        ipAddress.addTextChangedListener(ipAddressWatcher);
        ipAddress.setOnEditorActionListener(ipAddressListener);
        ipAddress3g.setOnEditorActionListener(ipAddress3gListener);
        // An empty stored address means the server follows the Wireless Connector, so the fields
        // start cleared and locked.
        if (AppSettings.getCsIPAddress(context).length() == 0){
            setAutomatic(true);
        } else {
            // Clears and enables every field before the stored values are loaded, so leftovers
            // from automatic mode cannot remain.
            setAutomatic(false);
            // Setting a non-empty address fires ipAddressWatcher, which disables the "use same
            // address" checkbox.
            ipAddress.setText(AppSettings.getCsIPAddress(context));
            int portNumber = AppSettings.getCsPort(context);
            // A stored port of 0 stands for no port and is shown as an empty field. doOk saves 0
            // in the same cases.
            if (portNumber == 0)
                csPort.setText("");
            else
                csPort.setText(Integer.toString(portNumber));
            // Checking the box fires boxContainsUrlListener, which disables the port field. The
            // port is also cleared here because a URL carries its own port.
            if (AppSettings.getCsIsUrl(context)) {
                boxContainsUrl.setChecked(true);
                csPort.setText("");
            }
            allow3g.setChecked( AppSettings.getCsAllow3g(context) );
            ipAddress3g.setText( AppSettings.getCsAltIPAddress(context) );
            portNumber = AppSettings.getCsAltPort(context);
            if (portNumber == 0)
                csPortAlt.setText("");
            else
                csPortAlt.setText(Integer.toString(portNumber));

            csIpIsUrlAlt.setChecked( AppSettings.getCsAltIsUrl(context) );
        }
    }

    /**
     * Automatic mode clears and disables every manual field but leaves the checkbox itself enabled
     * and checked. Manual mode clears every field and enables all of them, so toggling either way
     * wipes what was typed. CompoundButton only notifies its listener when the checked state
     * changes, so the setChecked calls here do not fire useSameIpAddressListener again when that
     * listener is the caller.
     */
    private void setAutomatic(boolean isAutomatic) {
        if (isAutomatic) { // if isAutomatic, the ip address and port number come from the Wireless Connector
            useSameIpAddress.setChecked(true);
            ipAddress.setText("");
            csPort.setText("");
            boxContainsUrl.setChecked(false);
            allow3g.setChecked(false);
            ipAddress3g.setText("");
            csIpIsUrlAlt.setChecked(false);
            csPortAlt.setText("");
            ipAddress.setEnabled(false);
            csPort.setEnabled(false);
            boxContainsUrl.setEnabled(false);
            allow3g.setEnabled(false);
            ipAddress3g.setEnabled(false);
            csIpIsUrlAlt.setEnabled(false);
            csPortAlt.setEnabled(false);
        } else {
            ipAddress.setText("");
            useSameIpAddress.setChecked(false);
            boxContainsUrl.setChecked(false);
            csPort.setText("");
            allow3g.setChecked(false);
            ipAddress3g.setText("");
            csIpIsUrlAlt.setChecked(false);
            csPortAlt.setText("");
            ipAddress.setEnabled(true);
            useSameIpAddress.setEnabled(true);
            boxContainsUrl.setEnabled(true);
            csPort.setEnabled(true);
            csPortAlt.setEnabled(true);
            allow3g.setEnabled(true);
            ipAddress3g.setEnabled(true);
            csIpIsUrlAlt.setEnabled(true);
        }
    }

    /**
     * Toggling "use same address" switches the whole dialog between automatic and manual mode.
     */
    private final CompoundButton.OnCheckedChangeListener useSameIpAddressListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            setAutomatic(arg1);
        }
    };

    private final CompoundButton.OnCheckedChangeListener boxContainsUrlListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            if (arg1) {// text is a URL; remove and disable the port number
                csPort.setEnabled(false);
                csPort.setText("");
                // disable so long as the url exists
                useSameIpAddress.setEnabled(false);
            } else {// text isn't a URL; enable port
                csPort.setEnabled(true);
                // Re-enables automatic mode only when no address is typed, the same rule
                // ipAddressWatcher applies.
                if (ipAddress.getText().length() == 0)
                    useSameIpAddress.setEnabled(true);
            }
        }
    };

    /**
     * A URL in the alternate field carries its own port, so the alternate port is cleared and
     * locked while the box is checked.
     */
    private final CompoundButton.OnCheckedChangeListener csIpIsUrl3gListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // disable the port number edittext and clear it
                csPortAlt.setEnabled(false);
                csPortAlt.setText("");
            } else {
                csPortAlt.setEnabled(true);
            }
        }
    };

    /**
     * Shows the string resource id as a warning. When test is non-zero it adds a "do anyway"
     * button that records test in testsRun and reruns doOk(false), which keeps the earlier
     * accepted bits. Plain OK does nothing, so the main dialog stays open for editing.
     */
    private void showMessageBox(int id, int test) {
        AlertDialog.Builder builder = Data.getBuilder(dialog.getContext());
        if (test != 0) {
            builder.setNeutralButton(R.string.doAnyway, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    testsRun |= test;
                    doOk(false);
                }
            });
        }
        builder.setMessage(context.getString(id))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, doNothingClick);
        AlertDialog alert;
        alert = builder.create();
        try {
        	alert.show();
        } catch (Throwable e) {} // a failure to show the message is ignored
    }

    /**
     * For example, testsRun 3 (bits 1 and 2) with test 2 gives true, so the missing-port check is
     * skipped.
     */
    private boolean testDone(int test) {
        return ((testsRun & test) != 0 );
    }

    /**
     * Passing true starts a fresh round by clearing testsRun, so every check runs again. The "do
     * anyway" path passes false to keep what was already accepted.
     */
    private void doOk(boolean isMainOkButton) {
        if (isMainOkButton)
            testsRun = 0;

        String ip = ipAddress.getText().toString();
        String ip3g = ipAddress3g.getText().toString();
        if (!useSameIpAddress.isChecked()) {
            // In manual mode an address is required, and a port is required unless the address is
            // a URL.
            if (!testDone(MISSING_IP_ADDRESS) && ip.length() == 0) {
                showMessageBox(R.string.csMissingIpAddress, MISSING_IP_ADDRESS);
                return;
            }
            if (!testDone(MISSING_PORT_TEST) && !boxContainsUrl.isChecked() && csPort.getText().length() == 0) {
                showMessageBox(R.string.csMissingPort, MISSING_PORT_TEST);
                return;
            }
        } else {
            // using the Wireless Connector's address, so it should have one
            String wdIPAddress = AppSettings.getWdIPAddress(dialog.getContext());
            // In automatic mode this warns only when the Wireless Connector has no stored address
            // while the port field still holds text.
            if (!testDone(WD_NO_IP_ADDRESS) && wdIPAddress.length() == 0 && csPort.getText().length() > 0) {
                showMessageBox(R.string.csWdHasNoIpAddress, WD_NO_IP_ADDRESS);
                return;
            }
        }

        // URLUtil.isValidUrl checks only the syntax of the URL, not whether the host exists.
        if (boxContainsUrl.isChecked() && !testDone(INVALID_URL)) {
            if (!URLUtil.isValidUrl(ip)) {
                showMessageBox(R.string.csInvalidUrl, INVALID_URL);
                return;
            }
        }

        // check here whether the host is valid and has an address
        if (!testDone(INVALID_URL) && !checkIsValidAddress(ip, boxContainsUrl.isChecked())) {
            // This check shares the INVALID_URL bit with the URL syntax check, so "do anyway" on
            // either one skips both. An empty address, as in automatic mode, resolves to the
            // loopback address and passes.
            showMessageBox(R.string.csUnknownHost, INVALID_URL);
            return;
        }

        if (!testDone(HOST_IS_LOCAL_3G) && allow3g.isChecked() && !checkHostNotLocal(ip, boxContainsUrl.isChecked())) {
            showMessageBox(R.string.csBad3gChoice, HOST_IS_LOCAL_3G);
            return;
        }

        // Port stays 0 in URL mode, when the field is empty, or when an invalid port was accepted,
        // because the parse is then skipped. For example, "70000" exceeds 65535 and "abc" fails
        // parseInt, and both reach the catch block.
        int port = 0;
        if (!testDone(INVALID_PORT)) {
            try {
                String portNumber = csPort.getText().toString();
                if (!boxContainsUrl.isChecked() && portNumber.length() > 0) {
                    port = Integer.parseInt(portNumber);
                    if (port < 0 || port > 65535)
                        throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                showMessageBox(R.string.invalidCsPort, INVALID_PORT);
                return;
            }
        }
        int portAlt = 0;
        // only if one of the alternate fields is not empty test all of them
        if (csIpIsUrlAlt.isChecked() || ip3g.length() > 0 || csPortAlt.getText().length() > 0) {
            if (!csIpIsUrlAlt.isChecked()) {
                if (!testDone(MISSING_ALT_IP_ADDRESS) && ip3g.length() == 0) {
                    showMessageBox(R.string.csAltMissingIpAddress, MISSING_ALT_IP_ADDRESS);
                    return;
                }
                if (!testDone(MISSING_ALT_PORT) && csPortAlt.getText().length() == 0) {
                    showMessageBox(R.string.csAltMissingPort, MISSING_ALT_PORT);
                    return;
                }
            } else {
                // In URL mode the alternate address must pass the same syntax check as the main
                // URL. No host lookup is done for it.
                if (!testDone(INVALID_ALT_URL) && !URLUtil.isValidUrl(ip3g)) {
                    showMessageBox(R.string.csAltInvalidUrl, INVALID_ALT_URL);
                    return;
                }
            }
            try {
                String portStr = csPortAlt.getText().toString();
                // Applies the same 0 to 65535 range as the main port and is skipped in URL mode or
                // once accepted.
                if (!testDone(INVALID_ALT_PORT) && !csIpIsUrlAlt.isChecked() && portStr.length() > 0) {
                    portAlt = Integer.parseInt(portStr);
                    if (portAlt < 0 || portAlt > 65535)
                        throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                showMessageBox(R.string.invalidAltCsPort, INVALID_ALT_PORT);
                return;
            }
        }

        // Saves only after every check has passed or been accepted. Port 0 is saved for "no port",
        // matching what the constructor reads back.
        AppSettings.setCsIPAndPort(context, ip, port);
        Data.l("saving CS IP/port " + ip + " " + port);

        AppSettings.setCsAltIPAndPort(context, ip3g, portAlt);
        Data.l("saving CS3g IP/port " + ip3g + " " + portAlt);
        AppSettings.setCsAllow3g(context, allow3g.isChecked());
        AppSettings.setCsIsUrl(context, boxContainsUrl.isChecked());
        AppSettings.setCsAltIsUrl(context, csIpIsUrlAlt.isChecked());

        // Dismisses explicitly because the button handlers attached in dialogShowListener replace
        // the builder's auto-dismiss.
        dialog.dismiss();
    }

    /**
     * Returns true when the host resolves. In URL mode the host is taken from the URI, and a URI
     * without a host returns false. In plain mode one trailing slash is stripped first, so
     * "example.org/" is looked up as "example.org". Bad URI syntax or an unknown host gives false,
     * while any other failure is logged and counted as valid. The original StrictMode policy is
     * restored on every return path.
     */
    private boolean checkIsValidAddress(String address, boolean isURL) {
        InetAddress addr;

        StrictMode.setThreadPolicy(policy);
        boolean isOK;
        try {
            if (isURL) {
                // need to disassemble the URL to perform the check
                URI uri = new java.net.URI(address);
                if (uri.getHost() == null) {
                    StrictMode.setThreadPolicy(originalPolicy);
                    return false;
                }
                addr = java.net.InetAddress.getByName(uri.getHost());
            } else {
                if (address.endsWith("/"))
                    address = address.substring(0, address.length() - 1);
                addr = java.net.InetAddress.getByName(address);
            }
            isOK = true;
        } catch (URISyntaxException | UnknownHostException e) {
            isOK = false;
        } catch (Throwable e) {
            Data.l("In checkIsValidAddress", e);
            isOK = true; // other errors don't block the address
        }
        StrictMode.setThreadPolicy(originalPolicy);
        return isOK;
    }

    private boolean checkHostNotLocal(String address, boolean isURL) {
        InetAddress addr;

        StrictMode.setThreadPolicy(policy);
        boolean isOK;
        try {
            if (isURL) {
                // need to disassemble the URL to perform the check
                URI uri = new java.net.URI(address);
                if (uri.getHost() == null) {
                    StrictMode.setThreadPolicy(originalPolicy);
                    return false;
                }
                addr = java.net.InetAddress.getByName(uri.getHost());
            } else {
                if (address.endsWith("/"))
                    address = address.substring(0, address.length() - 1);
                addr = java.net.InetAddress.getByName(address);
            }
            isOK = !addr.isSiteLocalAddress();
        } catch (URISyntaxException | UnknownHostException e) {
            isOK = false;
        } catch (Throwable e) {
            Data.l("In checkHostNotLocal", e);
            isOK = true; // other errors don't block the address
        }
        StrictMode.setThreadPolicy(originalPolicy);
        return isOK;
    }

    /**
     * Button listeners set through the builder dismiss the dialog on click. Replacing them after
     * show keeps the dialog open when a check fails. Use Defaults switches to automatic mode and
     * saves the cleared fields.
     */
    private final DialogInterface.OnShowListener dialogShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            AlertDialog alert = (AlertDialog) dialog;
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { // ok button
                @Override
                public void onClick(View view) {
                    doOk(true);
                }
            });
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() { // Use Defaults button
                @Override
                public void onClick(View view) {
                    setAutomatic(true);
                    doOk(true);
                }
            });
        }
    };


    /**
     * Shared by Cancel and the warning's OK button, and only closes the box it belongs to.
     */
    private final DialogInterface.OnClickListener doNothingClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
        }
    };

    private final TextWatcher ipAddressWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing any address locks automatic mode, and clearing the field unlocks it.
            if (s.length() == 0)
                useSameIpAddress.setEnabled(true);
            else
                useSameIpAddress.setEnabled(false);
        }
    };

    private final TextView.OnEditorActionListener ipAddressListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's Next action moves focus to the matching port field instead of the
            // default next view.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                csPort.requestFocus();
                return true;    // consume the action
            }
            return false;   //but do not consume other actions
        }
    };

    private final TextView.OnEditorActionListener ipAddress3gListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                csPortAlt.requestFocus();
                return true;    // consume the action
            }
            return false;   //but do not consume other actions
        }
    };

    /**
     * Reuses the view built in the constructor. OK and Use Defaults get null listeners here, and
     * their real handlers are attached in dialogShowListener.
     */
    public void showCsIpDialog(Context context) {

        AlertDialog.Builder myDialog = Data.getBuilder(context);

        myDialog.setView(view);
        myDialog.setTitle(R.string.IPCSAddressDialogTitle);

        myDialog.setPositiveButton(android.R.string.ok, null);
        myDialog.setNegativeButton(android.R.string.cancel, doNothingClick);
        myDialog.setNeutralButton(R.string.useDefaults, null);

        dialog = myDialog.create();
        // The listener is registered before show because AlertDialog buttons exist only once the
        // dialog is shown.
        dialog.setOnShowListener(dialogShowListener);
        dialog.show();
    }
}
