/*
 * Runs one remote call through AnucAsyncTask using the method name and config held here.
 * handleResult turns the reply's "status" into mStats, and onPostExecute then reports success to
 * the listener only when that value is 200.
 */
package cz.obrirel.stats.sos;

import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;

public class BatchStat extends AnucAsyncTask<Void>{

	public interface OnSendStatsListener {
		
		public void onSendStatsSuccess();
		public void onSendStatsFail();
                
    }

	/**
	 * Static, so setMethodName changes the method for every BatchStat, including those created
	 * later.
	 */
	private static String FRPC_METHOD_NAME = "batchStat";
	private AnucConfig mFrpcConfig;
	
	/**
	 * Stays 0 when the call fails or returns no data, and becomes 500 when the reply lacks
	 * "status"; both lead to onSendStatsFail.
	 */
	private int mStats;

    private OnSendStatsListener mListener;

	public BatchStat(AnucConfig config) {
		mFrpcConfig = config;
		
	}

 	
	protected Void handleResult(CallResult result) {
		if(result != null && result.status == CallResult.CallResultStatus.ResultOk){
			AnucStruct data = result.data;
			if(data != null){
				if(data.containsKey("status")){
					mStats = data.getInt("status");
				}else{
					mStats = 500;
				}
				
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
    {
		// No listener means the outcome is dropped silently.
		if(mListener != null){
			if(mStats == 200){
				mListener.onSendStatsSuccess();
			}else{
				mListener.onSendStatsFail();
			}			
		}
    }
	
	@Override
	protected String getMethod() {
		return FRPC_METHOD_NAME;
	}
	
	public void setMethodName(String methodName)
	{
		FRPC_METHOD_NAME = methodName;
	}
	
	public void setFrpcConfig(AnucConfig conf)
	{
		this.mFrpcConfig = conf;
	}
	
	@Override
	protected AnucConfig getConfig() {
		return mFrpcConfig;
	}
	
	
	public void setOnGetCategoriesListener(OnSendStatsListener listener)
	{
		this.mListener = listener;
	}


}
