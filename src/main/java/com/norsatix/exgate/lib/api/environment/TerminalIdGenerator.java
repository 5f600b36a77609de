/*
 * Derives a 16-character terminal ID from a device seed. On API 10 or higher the seed comes from
 * the old seed file, then the current one, then the SSAID. On 9 or lower it comes from the
 * IMEI/MEID/ESN, then the Wi-Fi MAC, then the serial number, then the SSAID. generate then writes
 * the seed, encrypted, to the current file, deletes the old file, appends the managed device ID
 * from AppConfig when present and hashes the result with SHA-1. File errors are logged, not
 * thrown.
 */
package com.norsatix.exgate.lib.api.environment;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.norsatix.exgate.lib.api.crypt.AES128;
import com.norsatix.exgate.lib.api.crypt.Cryptor;
import com.norsatix.exgate.lib.api.crypt.Hash;
import com.norsatix.exgate.lib.api.external.AppConfig;
import com.norsatix.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class TerminalIdGenerator {

    public final static String SEED_FILE_NAME = "seed_new.dat";
    public final static String SEED_FILE_NAME_OLD = "seed.dat";

    private Context context;

    public static TerminalIdGenerator createInstance(Context context) {
        return new TerminalIdGenerator(context);
    }

    private TerminalIdGenerator(Context context) {
        this.context = context;
    }

    /**
     * Returns null only when no source yields a seed, for example when the SSAID is also null.
     */
    public String generate() {
        String terminalIdSeed = getSeed();
        if (terminalIdSeed == null) {
            return null;
        }

        // The seed is saved before the managed device ID is appended, so the stored value excludes
        // it. A seed saved while the device ran 9 or lower is later found by getSeedOn10OrHigher.
        storeSeed(terminalIdSeed);
        // This runs after storeSeed, so a seed read from the old file is first re-saved in the
        // current file whenever encryption is available.
        deleteOldSeedFile();

        AppConfig appConfig= AppConfig.Companion.getOrCreate(context);
        if(appConfig.getLoaded() && appConfig.getManagedDeviceIdProvided()){
            // Example: seed abc and managed ID m1 become abc:m1, so configuring a managed ID
            // changes the resulting terminal ID.
            terminalIdSeed += ":"+appConfig.getManagedDeviceId();
            Log.i("EXGATE_LIB", "managedDeviceId provided by app config. add it to terminal id seed. seed: "+terminalIdSeed);
        }

        // The salt-prefixed seed is hashed, and only the first 16 characters of the hash string
        // are kept.
        return Hash.SHA1("TERMINAL_ID_SALT_PLACEHOLDER:" + terminalIdSeed).substring(0, 16);
    }

    private String getSeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getSeedOn10OrHigher();
        } else {
            return getSeedOn9OrLower();
        }
    }

    /**
     * Writes nothing when encryption is unavailable; MODE_PRIVATE replaces any earlier content of
     * the file.
     */
    private void storeSeed(String terminalIdSeed) {
        String encryptedSeed = encryptSeed(terminalIdSeed);
        if (encryptedSeed == null) {
            return;
        }

        OutputStream out = null;
        try {
            out = context.openFileOutput(SEED_FILE_NAME, Context.MODE_PRIVATE);
            out.write(encryptedSeed.getBytes());
        } catch (FileNotFoundException e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.w("EXGATE_LIB", "Error occurred closing " + SEED_FILE_NAME + " for write.", e);
            }
        }
    }

    private String encryptSeed(String terminalIdSeed) {
        Cryptor cryptor = Cryptor.get(context);
        if (!cryptor.available()) {
            // Encryption is unavailable; the seed is not stored.
            return null;
        }

        return cryptor.encrypt(terminalIdSeed);
    }

    private void deleteOldSeedFile() {
        context.deleteFile(SEED_FILE_NAME_OLD);
    }

    /**
     * The old file is checked before the current one, so a seed still in the old format is used
     * until generate deletes that file.
     */
    private String getSeedOn10OrHigher() {
        String seed = getSeedFromOldFile();
        if (seed != null) {
            Log.i("EXGATE_LIB", SEED_FILE_NAME_OLD + " is found in local file. terminal id seed is:" + seed);
            return seed;
        }
        seed = getSeedFromFile();
        if (seed != null) {
            Log.i("EXGATE_LIB", SEED_FILE_NAME + " is found in local file. terminal id seed is:" + seed);
            return seed;
        }
        seed = getSSAID();
        Log.i("EXGATE_LIB", "SSAID is used. terminal id seed is:" + seed);
        return seed;
    }

    private String getSeedFromOldFile() {
        if (!fileExists(SEED_FILE_NAME_OLD)) {
            return null;
        }
        String encryptedSeed = getEncryptedSeedFromFile(SEED_FILE_NAME_OLD);
        if (encryptedSeed == null) {
            return null;
        }
        return decryptOldSeed(encryptedSeed);
    }

    private boolean fileExists(String fileName) {
        // getFileStreamPath resolves the name inside the app's private files directory without
        // opening the file.
        File seedFile = context.getFileStreamPath(fileName);
        if (seedFile == null || !seedFile.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Joins the lines with the platform line separator and adds no trailing separator; returns
     * null when the file cannot be opened or read.
     */
    private String getEncryptedSeedFromFile(String fileName) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.openFileInput(fileName)));
            StringBuilder str = new StringBuilder();
            String line;
            String separator = System.getProperty("line.separator");
            while ((line = br.readLine()) != null) {
                if (str.length() > 0) {
                    str.append(separator);
                }
                str.append(line);
            }
            return str.toString();
        } catch (FileNotFoundException e) {
            Log.i("EXGATE_LIB", fileName + " is not exists.", e);
        } catch (IOException e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.w("EXGATE_LIB", "Error occurred closing " + fileName + " for read.", e);
            }
        }
        return null;
    }

    /**
     * Old-format files hold Base64 text without line breaks, decrypted with AES128 and a fixed key
     * rather than with Cryptor.
     */
    private String decryptOldSeed(String encryptedSeed) {
        byte[] encryptedBytes = Base64.decode(encryptedSeed, Base64.NO_WRAP);
        return AES128.decrypt(encryptedBytes, "AES_KEY_PLACEHOLDER");
    }

    private String getSeedFromFile() {
        if (!fileExists(SEED_FILE_NAME)) {
            return null;
        }
        String encryptedSeed = getEncryptedSeedFromFile(SEED_FILE_NAME);
        if (encryptedSeed == null) {
            return null;
        }
        return decryptSeed(encryptedSeed);
    }

    /**
     * Uses the same Cryptor as storeSeed, so a file written by storeSeed can be decoded here.
     */
    private String decryptSeed(String encryptedSeed) {
        Cryptor cryptor = Cryptor.get(context);
        return cryptor.decrypt(encryptedSeed);
    }

    private String getSSAID() {
        // Settings.Secure returns null when the value is absent, and generate then returns null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Stored seed files are not read on this path; the seed is taken from hardware identifiers
     * each time and is only written out for later use.
     */
    private String getSeedOn9OrLower() {
        String seed = getDeviceId();
        if (seed != null) {
            Log.i("EXGATE_LIB", "IMEI/MEID/ESN is available. terminal id seed is:" + seed);
            return seed;
        }
        seed = getWifiMacAddress();
        if (seed != null) {
            Log.d("EXGATE_LIB", "WIFI Mac address is available. terminal id seed is:" + seed);
            return seed;
        }
        seed = getSerialNo();
        if (seed != null) {
            Log.i("EXGATE_LIB", "Serial number is available. terminal id seed is:" + seed);
            return seed;
        }
        seed = getSSAID();
        Log.i("EXGATE_LIB", "SSAID is used. terminal id seed is:" + seed);
        return seed;
    }

    private String getWifiMacAddress() {
        String macAddress = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        Log.d("EXGATE_LIB", "WIFI Mac address is: " + macAddress);
        if (macAddress == null) {
            return null;
        }
        // This fixed address is treated like null, so the serial number is tried next.
        if ("02:00:00:00:00:00".equals(macAddress.trim())) {
            return null;
        }
        return macAddress;
    }

    private String getDeviceId() {
        String imei = getRawDeviceId();
        Log.d("EXGATE_LIB", "IMEI/MEID/ESN is:" + imei);
        if (imei == null) {
            return null;
        }
        // An all-zero identifier is treated like null, so the Wi-Fi MAC address is tried next.
        if ("000000000000000".equals(imei.trim())) {
            return null;
        }
        return imei;
    }

    public String getRawDeviceId() {
        // getDeviceId needs the READ_PHONE_STATE permission; without it the ID is unavailable.
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Returns null for a missing, refused or unknown serial, which makes getSeedOn9OrLower fall
     * back to the SSAID.
     */
    public String getSerialNo() {
        String serialNo;

        // From API 26 the serial has to be read through Build.getSerial, which needs the
        // READ_PHONE_STATE permission. The value "unknown" is rejected below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serialNo = Build.getSerial();
            } catch (SecurityException e) {
                return null;
            }
        } else {
            serialNo = Build.SERIAL;
        }

        Log.d("EXGATE_LIB", "Serial number is: " + serialNo);
        if (serialNo == null) {
            return null;
        }
        if ("unknown".equals(serialNo.trim())) {
            return null;
        }
        return serialNo;
    }

}
