/*
 * Keeps a set of saved usernames and one password per username in SharedPreferences, along with
 * the last used account. Each password sits under its own key, derived from the URL-safe Base64 of
 * the username. Writes that touch both the set and a password go through one editor, so a single
 * apply commits them together. Most reads and writes hold one class-wide lock. Older
 * single-account keys can be moved into this layout once with importLegacyAccounts.
 */
package com.wellaria.trackerpro;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StoredCredentials {
  private static final Logger log = LoggerFactory.getLogger(StoredCredentials.class);
  private static final Object mutex = new Object();
  
  static boolean isValidCredential(String username, String password) {
    return isValidUsername(username) && isValidPassword(password);
  }
  
  /**
   * The username needs at least three characters, and each one must be a letter, digit,
   * underscore, hyphen, dot or @. The \A and \z anchors cover the whole string.
   */
  static boolean isValidUsername(String username) {
    return username != null && username.length() > 2 &&
      username.matches("\\A[a-zA-Z0-9_\\-.@]*\\z");
  }
  
  /**
   * Only the length is checked, so any three or more characters pass.
   */
  static boolean isValidPassword(String password) {
    return password != null && password.length() > 2;
  }
  static boolean isValidEmail(String email) {
    return email != null && email.contains("@") && email.contains(".") &&
      !email.contains(" ") && email.length() > 4;
  }

  /**
   * When the old keys are absent, the empty defaults fail validation, so add only logs a warning.
   * The old keys are removed in either case.
   */
  static void importLegacyAccounts(SharedPreferences preferences) {
    synchronized(mutex) {
      add(preferences.getString("username", ""),
        preferences.getString("password", ""), preferences);
      SharedPreferences.Editor editor = preferences.edit();
      editor.remove("username");
      editor.remove("password");
      editor.apply();
    }
  }
  
  /**
   * Android requires that the set returned by getStringSet is not modified, which is why add and
   * remove copy it first.
   */
  static Set<String> accounts(SharedPreferences preferences) {
    synchronized(mutex) {
      return preferences.getStringSet("stored_accounts", new HashSet<>());
    }
  }
  
  private static void updateAccounts(Set<String> accounts, SharedPreferences.Editor editor) {
    log.debug("updateAccounts(): " + accounts);
    editor.putStringSet("stored_accounts", accounts);
  }
  public static void updateAccounts(Set<String> accounts, SharedPreferences preferences) {
    SharedPreferences.Editor editor = preferences.edit();
    updateAccounts(accounts, editor);
    editor.apply();
  }
  
  /**
   * Invalid credentials leave the stored data untouched and only log a warning.
   */
  public static void add(String username, String password, SharedPreferences preferences) {
    synchronized(mutex) {
      if(isValidCredential(username, password)) {
        SharedPreferences.Editor editor = preferences.edit();
        updatePassword(username, password, editor);
        // A fresh copy is needed because the returned set must not be changed in place.
        Set<String> accounts = new HashSet<>(accounts(preferences));
        accounts.add(username);
        updateAccounts(accounts, editor);
        editor.apply();
      } else {
        log.warn("add(): invalid credential: " + username);
      }
    }
  }
  /**
   * No validation is done here, so removing an unknown name writes the unchanged set back.
   */
  public static void remove(String username, SharedPreferences preferences) {
    synchronized(mutex) {
      SharedPreferences.Editor editor = preferences.edit();
      removePassword(username, editor);
      Set<String> accounts = new HashSet<>(accounts(preferences));
      accounts.remove(username);
      updateAccounts(accounts, editor);
      editor.apply();
    }
  }
  
  public static String getLastUsedAccount(SharedPreferences preferences) {
    synchronized(mutex) {
      // Returns "" when no account has been recorded yet.
      return preferences.getString("last_used_account", "");
    }
  }
  public static void updateLastUsedAccount(String username, SharedPreferences preferences) {
    synchronized(mutex) {
      // An invalid name is ignored silently and keeps the previous value.
      if(isValidUsername(username)) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_used_account", username);
        editor.apply();
      }
    }
  }
  
  /**
   * For "bob", the UTF-8 bytes encode to "Ym9i", giving "stored_password_Ym9i". The flags keep the
   * key on one line with no '+', '/' or '=' characters.
   */
  private static String passwordPrefName(String username) {
    return "stored_password_" +
      Base64.encodeToString(username.getBytes(TrackerUtils.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
  private static void updatePassword(String username, String password, SharedPreferences.Editor editor) {
    editor.putString(passwordPrefName(username), password);
  }
  public static void updatePassword(String username, String password, SharedPreferences preferences) {
    synchronized(mutex) {
      SharedPreferences.Editor editor = preferences.edit();
      updatePassword(username, password, editor);
      editor.apply();
    }
  }
  private static void removePassword(String username, SharedPreferences.Editor editor) {
    editor.remove(passwordPrefName(username));
  }
  public static void removePassword(String username, SharedPreferences preferences) {
    synchronized(mutex) {
      SharedPreferences.Editor editor = preferences.edit();
      removePassword(username, editor);
      editor.apply();
    }
  }
  
  public static String getPassword(String username, SharedPreferences preferences) {
    synchronized(mutex) {
      // Not checking isValidUsername(username) here.
      return preferences.getString(passwordPrefName(username), "");
    }
  }
}
