/*
 * Defines a Binder IPC contract that carries an integer event code and a parameter map in one call
 * and returns a map. It also holds the event codes and map keys that both ends share. The nested
 * Stub is the receiving side: it unpacks incoming transactions and passes them to a sendEvent
 * implemented by a subclass. asInterface returns the Stub itself when the binder lives in the same
 * process; otherwise it wraps the binder in Proxy, which packs the call into a Parcel, blocks on
 * transact and unpacks the reply map.
 */
package com.tencent.pipe;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IPipeInterface extends IInterface {
    public static final int EVENT_MARK_SANDBOX = 1;
    public static final int EVENT_PAY_IS_LOGIN= 301;
    public static final int EVENT_PAY_CALLBACK= 302;
    public static final int EVENT_INSTALL_APK= 303;
    public static final int EVENT_CRASH_INSTALL_APK= 304;
    public static final int EVENT_PAY_RECHARGE = 256;
    public static final int EVENT_FREE_LOGIN = 16;
    public static final int EVENT_PAY_GOODS = 4096;

    public static final int EVENT_SANDBOX_QQ_LOGIN= 401;
    public static final int EVENT_PLUGIN_QQ_LOGIN= 402;

    public static final String CMD_MIDASPAYCALLBACK = "MidasPayCallBack";
    public static final String CMD_MIDASPAYNEEDLOGIN = "MidasPayNeedLogin";
    public static final String CMD_PLUGIN_FAILED = "PluginLoadFailed";

    public static final String KEY_REQUEST = "pay_request";
    public static final String KEY_APP_ID  = "appid";
    public static final String KEY_PAY_ID = "payid";
    public static final String KEY_OFFER_ID = "offerid";
    public static final String KEY_IS_LOGIN = "isLogin";
    public static final String KEY_LOGIN_INFO = "loginInfo";
    public static final String KEY_CALLBACK_CMD = "callback_cmd";
    public static final String KEY_PACKAGENAME = "packageName";
    public static final String KEY_NEED_LOGIN_INFO = "need_login_info";
    public static final String KEY_OPEN_ID = "openid";
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_SESSION_TYPE = "sessionType";

    /**
     * The only remote call. Across processes the map goes through Parcel.writeMap and readHashMap,
     * so its keys and values must be types a Parcel can write.
     */
    Map sendEvent(int sEvent,Map params) throws RemoteException;

    abstract class Stub extends Binder implements IPipeInterface {
        /**
         * Must be identical on both ends, because enforceInterface on the Stub checks the token
         * that the Proxy writes with writeInterfaceToken.
         */
        private static final String DESCRIPTOR = "com.tencent.pipe.IPipeInterface";
        /**
         * Equals IBinder.FIRST_CALL_TRANSACTION, and onTransact and Proxy must agree on it.
         */
        static final int TRANSACTION_sendEvent = 1;
        public Stub() {
            // Registering here is what lets queryLocalInterface in asInterface find this object in
            // its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPipeInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null local interface means caller and Stub share a process, so sendEvent
            // becomes a direct Java call with no Parcel involved.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IPipeInterface) {
                return (IPipeInterface) iface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code){
                case TRANSACTION_sendEvent:{
                    // Throws SecurityException when the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR);
                    int sEvent;
                    Map args;
                    // Reads must mirror the Proxy's write order exactly: first the int event, then
                    // the map.
                    sEvent = data.readInt();
                    // This class loader is used to instantiate any Parcelable or Serializable
                    // values found inside the map.
                    args = data.readHashMap(getClass().getClassLoader());
                    Map _result = this.sendEvent(sEvent,args);
                    // The no-exception header must come before the result, because the Proxy calls
                    // readException before it reads the map.
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                // Answers the framework's descriptor query for this binder.
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPipeInterface{
            private IBinder mRemote;

            Proxy(IBinder remote){
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public Map sendEvent(int sEvent,Map params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sEvent);
                    _data.writeMap(params);
                    // Flags 0 makes this a synchronous call that blocks until the remote side has
                    // written its reply.
                    mRemote.transact(Stub.TRANSACTION_sendEvent, _data, _reply, 0);
                    // Rethrows on this side any exception that the remote onTransact reported.
                    _reply.readException();
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

    }
}
