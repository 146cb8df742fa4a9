package cz.obrirel.anuc;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Asynchronni volani metod AnucClient v samostatnem threadu.
 * Rozhrani je obdobne zpracovani CallResult, tedy neni treba odchytavat
 * zadne vyjimky - chyby spojeni, dat ci HTTP statusu.
 *
 * Param - prijima libovolny pocet parametru
 * Result - vysledek metody handleResult
 *
 */
public abstract class AnucAsyncTask<T> extends AsyncTask<Object, Void, T> {

  private AnucClient mClient;

  @SuppressLint("NewApi")
  public void executeMethod(Object... params) {

    // From Honeycomb on, plain execute() runs tasks one after another; the thread pool executor
    // lets several calls run at the same time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

      // Paralelni spousteni tasku
      this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }
    else {

      this.execute(params);

    }

  }


  /**
   * Final so every subclass runs the same sequence: config, client, hook, call, handleResult.
   * Errors arrive inside the CallResult instead of as exceptions.
   */
  @Override
  protected final T doInBackground(Object... params) {

    AnucClient client;
    String method;

    // Ziskame konfiguraci
    AnucConfig config = getConfig();
    method = getMethod();

    // Pripravime klienta a vysleme dotaz na server
    client = new AnucClient(config);
    mClient = client;

    // Set on the background thread, so getParams() returns null until the task has started.
    mParams = params;

    // Moznost upravit klienta pred volanim metody
    onPreMethodCallCheck(client);

    CallResult result = client.callAsResult(method, params);

    return handleResult(result);

  }

  /**
   * Volano v threadu tasku pred vzdalenym volanim, umoznuje upravit klienta
   */
  protected void onPreMethodCallCheck(AnucClient client) {

    // Pokud jde o standardni pouziti, neni treba specifikovat nic

  }

  /**
   * Subclasses must override this; the default throws AssertionError on the task thread.
   */
  protected T handleResult(CallResult result) {

    // Musi se implementovat
    throw new AssertionError("Not implemented");

  }

  // Vracime parametry volane metody
  public Object[] getParams() {

    // Returns the same array passed to executeMethod.
    return mParams;

  }

  /**
   * Zajistuje, aby si konkretni implementace AnucAsyncTasku musela definovat
   * parametry - konfiguraci a jmeno metody, ktere jsou v metode doInBackground
   * pouzity
   */
  abstract protected AnucConfig getConfig();
  abstract protected String getMethod();

  private Object[] mParams;

}
