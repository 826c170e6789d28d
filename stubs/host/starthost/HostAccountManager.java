/*
 * Stand-in for the account part of the Android system (AccountManagerService), which Robolectric
 * leaves out: AccountManager.addAccount and confirmCredentials go to the app's own authenticator,
 * found as Android finds it (the service that answers android.accounts.AccountAuthenticator), and
 * an Intent it answers with is started from the calling activity. The authenticator's final
 * answer completes the returned future and reaches the caller's callback on its handler.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package starthost;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager
{
    private static final String ACCOUNT_MANAGER = "android.permission.ACCOUNT_MANAGER";

    interface Call
    {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler)
    {
        // The options reach the authenticator as given, without the caller's package name that
        // AccountManager adds to them.
        return call(activity, callback, handler,
                (a, r) -> a.addAccount(r, accountType, authTokenType, requiredFeatures,
                        addAccountOptions == null ? new Bundle() : addAccountOptions));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler)
    {
        // A null account is passed on here, while AccountManager.confirmCredentials throws
        // IllegalArgumentException for it.
        return call(activity, callback, handler, (a, r) -> a.confirmCredentials(r, account, options));
    }

    private static AccountManagerFuture<Bundle> call(Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler, Call call)
    {
        Future future = new Future(callback, handler == null ? new Handler(Looper.getMainLooper()) : handler);
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub()
        {
            @Override
            public void onResult(Bundle result)
            {
                Intent intent = result == null ? null : result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null && activity != null)
                {
                    activity.startActivity(intent);
                }
                else
                {
                    future.finish(result, null);
                }
            }

            @Override
            public void onRequestContinued()
            {
            }

            @Override
            public void onError(int code, String message)
            {
                // Every code except cancel becomes an AuthenticatorException here, while
                // AccountManager maps some codes to other exceptions, such as
                // UnsupportedOperationException or IOException.
                future.finish(null, code == AccountManager.ERROR_CODE_CANCELED
                        ? new OperationCanceledException(message) : new AuthenticatorException(message));
            }
        };
        // The authenticator only answers the system, which holds this permission.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(ACCOUNT_MANAGER);
        try
        {
            call.run(IAccountAuthenticator.Stub.asInterface(
                    Host.bind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))), response);
        }
        catch (RemoteException e)
        {
            future.finish(null, new AuthenticatorException(e));
        }
        finally
        {
            app.denyPermissions(ACCOUNT_MANAGER);
        }
        return future;
    }

    static class Future implements AccountManagerFuture<Bundle>
    {
        private final CountDownLatch mDone = new CountDownLatch(1);
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        private Bundle mResult;
        private Exception mError;

        Future(AccountManagerCallback<Bundle> callback, Handler handler)
        {
            mCallback = callback;
            mHandler = handler;
        }

        void finish(Bundle result, Exception error)
        {
            mResult = result;
            mError = error;
            mDone.countDown();
            if (mCallback != null)
            {
                mHandler.post(() -> mCallback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            finish(null, new OperationCanceledException());
            // Returns true even after a result has arrived and replaces that result with a cancel,
            // unlike AccountManager's future, which cannot be cancelled once done.
            return true;
        }

        @Override
        public boolean isCancelled()
        {
            return mError instanceof OperationCanceledException;
        }

        @Override
        public boolean isDone()
        {
            return mDone.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException
        {
            // Gives up after 30 seconds with OperationCanceledException, whereas AccountManager's
            // getResult without a timeout waits with no limit.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException
        {
            try
            {
                if (!mDone.await(timeout, unit))
                {
                    throw new OperationCanceledException("timed out");
                }
            }
            catch (InterruptedException e)
            {
                throw new OperationCanceledException(e);
            }
            if (mError instanceof OperationCanceledException)
            {
                throw (OperationCanceledException) mError;
            }
            if (mError != null)
            {
                throw (AuthenticatorException) mError;
            }
            return mResult;
        }
    }
}
