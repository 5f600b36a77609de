/*
 * Applies or removes a WebView proxy inside the app's own process by reflecting on platform
 * internals. set puts the setting into GlobalProxyConfigurator and looks up a proxy-change
 * receiver in the application's LoadedApk receiver table. It then calls that receiver's onReceive
 * with a built PROXY_CHANGE intent carrying a ProxyInfo, and afterwards clears the global setting
 * again. clear does the same with a null host and port 0. The Companion's current setting is
 * changed only after the receiver call returns without an exception.
 */
package com.norsatix.exgate.lib.proxy.configurator;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.ArrayMap;

import com.norsatix.exgate.lib.proxy.Const;
import com.norsatix.log.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class LegacyWebViewProxyConfigurator implements WebViewProxyConfigurator {
  /**
   * Message code that setICSProxy passes to WebViewCore.sendStaticMessage.
   */
  private static final int PROXY_CHANGED = 193;
  /**
   * Only its application context is used: as the Application whose mLoadedApk is read, and as the
   * Context handed to onReceive.
   */
  private final Context context;

  private Context getApplicationContext() {
    return context.getApplicationContext();
  }

  LegacyWebViewProxyConfigurator(Context context) {
    this.context = context;
  }

  /**
   * getDeclaredField sees only fields declared on the runtime class itself, so an inherited field
   * raises NoSuchFieldException.
   */
  private static Object getDeclaredField(Object obj, String name) throws SecurityException, NoSuchFieldException,
      IllegalArgumentException, IllegalAccessException {
    Field field = obj.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(obj);
  }

  private static void setDeclaredField(Object obj, String name, Object value)
      throws SecurityException, NoSuchFieldException,
      IllegalArgumentException, IllegalAccessException {
    Field field = obj.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(obj, value);
  }

  /**
   * When object is a Class, the lookup runs on that class and the Class is passed as receiver,
   * which suits static methods. getMethod finds public methods only. A varargs call with no types
   * gives an empty array, not null, so the no-argument branch is taken only when null is passed
   * explicitly.
   */
  private static Object invokeMethod(Object object, String methodName, Object[] arg, Class<?>... types) throws Exception {
    Class<?> clazz = (object instanceof Class) ? (Class<?>) object : object.getClass();
    if (types != null) {
      Method method = clazz.getMethod(methodName, types);
      return method.invoke(object, arg);
    }
    Method method = clazz.getMethod(methodName);
    return method.invoke(object);
  }

  /**
   * Class.forName throws ClassNotFoundException when the class is absent, so that case ends in an
   * exception rather than in null. Null is returned when getInstance yields null.
   */
  private Object getRequestQueue() throws Exception {
    Class<?> networkClass = Class.forName("android.webkit.Network");
    if (networkClass != null) {
      Object network = invokeMethod(networkClass, "getInstance", new Object[]{context}, Context.class);
      if (network != null) {
        return getDeclaredField(network, "mRequestQueue");
      }
    }
    return null;
  }

  @Override
  public void clear(Function0<Unit> callBack) {
    try {
      // clearProxy runs first, so if it throws, the stored current setting stays and the callback is
      // not called.
      clearProxy();
      Companion.setCurrentSetting(null);
      Log.d(Const.LOG_TAG, "LegacyWebViewProxyConfigurator: Proxy setting cleared");
      if(callBack!=null){
        callBack.invoke();
      }
    } catch (Exception ex) {
      Log.e(Const.LOG_TAG, "Failed to execute LegacyWebViewProxyConfigurator#clear().", ex);
    }
  }

  /**
   * Drops the global setting first, then tells the receiver there is no proxy by sending a null
   * host and port 0.
   */
  private void clearProxy() throws Exception {
      GlobalProxyConfigurator.INSTANCE.clear();
      setKitkatProxy(null, 0);
  }

  @Override
  public void set(String urlStr, String bypassRule, Function0<Unit> callBack) {
    // The parse runs outside any try block, so an exception from fromURLString reaches the caller
    // instead of being logged.
    ProxySetting setting = ProxySetting.Companion.fromURLString(urlStr);
    set(setting, bypassRule, callBack);
  }

  @Override
  public void set(ProxySetting setting, String bypassRule, Function0<Unit> callBack) {
    try {
      // The global setting is in place only while the receiver is driven, and is cleared again
      // right after, even when driving it fails. The current setting is stored and the callback
      // runs only if every step succeeds. Any exception is logged and swallowed.
      GlobalProxyConfigurator.INSTANCE.set(setting);
      try {
        // setKitkatProxy wraps every failure in a RuntimeException, which the outer catch logs.
        setKitkatProxy(setting.getHost(), setting.getPort());
      } finally {
        GlobalProxyConfigurator.INSTANCE.clear();
      }
      Companion.setCurrentSetting(setting);
      Log.d(Const.LOG_TAG, "LegacyWebViewProxyConfigurator: Proxy setting set -> " + setting);
      if(callBack!=null){
        callBack.invoke();
      }
    } catch (Exception ex) {
      Log.e(Const.LOG_TAG, "Failed to execute LegacyWebViewProxyConfigurator#set()", ex);
    }
  }

  private static void setICSProxy(String host, int port) throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
    Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
    Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
    Method sendStaticMessage = webViewCoreClass.getDeclaredMethod("sendStaticMessage", int.class, Object.class);
    Constructor<?> proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);

    sendStaticMessage.setAccessible(true);

    proxyPropertiesConstructor.setAccessible(true);
    // The ProxyProperties object is built even for a null host, but in that case the message sends
    // null in its place.
    Object properties = proxyPropertiesConstructor.newInstance(host, port, null);
    if (host == null) {
      sendStaticMessage.invoke(null, PROXY_CHANGED, null);
    } else {
      sendStaticMessage.invoke(null, PROXY_CHANGED, properties);
    }
    throw new UnsupportedOperationException("Unsupported operation.(android.webkit.WebViewCore or android.net.ProxyProperties class are null)");
  }

  /**
   * Scans LoadedApk.mReceivers, whose values are per-context maps keyed by receiver. The first
   * pass looks for ProxyChangeListener$ProxyReceiver, so this more specific match wins over the
   * looser ProxyChangeListener match of the second pass. Only the first match is called. If
   * nothing matches, the method returns quietly.
   */
  private void setKitkatProxy(String host, int port) {
    try {
      Class applicationClass = Class.forName("android.app.Application");
      Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
      mLoadedApkField.setAccessible(true);
      // The application context must be an android.app.Application, otherwise Field.get throws
      // IllegalArgumentException.
      Object loadedApk = mLoadedApkField.get(getApplicationContext());
      Class loadedApkClass = Class.forName("android.app.LoadedApk");
      Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
      mReceiversField.setAccessible(true);
      ArrayMap receivers = (ArrayMap) mReceiversField.get(loadedApk);
      for (Object receiverMap : receivers.values()) {
        for (Object key: ((ArrayMap)receiverMap).keySet()) {
          if(key == null)
            continue;
          Class<?> keyClass = key.getClass();
          if(isProxyChangeListenerProxyReceiver(keyClass)){
            invokeOnReceive(host, port, key, keyClass);
            return;
          }
        }
      }
      // Reached only when no ProxyReceiver matched in the first pass.
      for (Object receiverMap : receivers.values()) {
        for (Object key: ((ArrayMap)receiverMap).keySet()) {
          if(key == null)
            continue;
          Class<?> keyClass = key.getClass();
          if(isProxyChangeListener(keyClass)){
            invokeOnReceive(host, port, key, keyClass);
            return;
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void invokeOnReceive(String host, int port, Object key, Class<?> keyClass) throws NoSuchMethodException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
    Method onReceiveMethod = keyClass.getDeclaredMethod("onReceive", Context.class, Intent.class);

    Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
    Class proxyInfoClass = Class.forName("android.net.ProxyInfo");
    Constructor proxyInfoConstructor = proxyInfoClass.getConstructor(String.class, int.class, String.class);
    proxyInfoConstructor.setAccessible(true);
    Object proxyInfo = proxyInfoConstructor.newInstance(host, port, null);
    // The ProxyInfo is cast to Parcelable so that the Parcelable putExtra overload is chosen.
    intent.putExtra("proxy", (Parcelable) proxyInfo);
    onReceiveMethod.invoke(key, getApplicationContext(), intent);
  }

  private static boolean isProxyChangeListener(Class<?> keyClass){
    return isClassNameContains(keyClass, "ProxyChangeListener");
  }

  private static boolean isProxyChangeListenerProxyReceiver(Class<?> keyClass){
    return isClassNameContains(keyClass, "ProxyChangeListener$ProxyReceiver");
  }

  /**
   * Matches by substring of the fully qualified name, so "ProxyChangeListener" also matches
   * "...ProxyChangeListener$ProxyReceiver". If the class name does not match, a class with a
   * declared field of a matching type is accepted as well. Each call logs the class it checks.
   */
  private static boolean isClassNameContains(Class<?> keyClass, String className){
    if(keyClass == null){
      return false;
    }
    Log.d(Const.LOG_TAG, "mReceivers entry class: " + keyClass.getName());
    if(keyClass.getName().contains(className)) {
      Log.d(Const.LOG_TAG, className + " is detected in mReceivers.");
      return true;
    }
    for (Field field : keyClass.getDeclaredFields()) {
      if(field == null){
        continue;
      }
      Class<?> fieldTypeClass = field.getType();
      if(fieldTypeClass.getName().contains(className)){
        Log.d(Const.LOG_TAG, className + " is detected in mReceivers field \"" + field.getName() + "\", type: \"" + fieldTypeClass.getName() + "\", in class: " + keyClass.getName());
        return true;
      }
    }
    return false;
  }
}
