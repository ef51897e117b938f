package asynctasks;

import android.os.AsyncTask;

import interfaces.ePNDeviceControllerListener;

import utils.Transaction;
import utils.ePNHttpPost;

/**
 * Posts an entry-only record of the shared Transaction and hands the answer to its listener;
 * params[0] is the account and params[1] the restrict key, so at least two strings must be passed
 * to execute.
 */
public class ProcessEntryOnlyTask extends AsyncTask<String, Void, Void> {
	private Transaction myXact = Transaction.getTransaction();
	private ePNDeviceControllerListener myListener;
	private ePNHttpPost myPost;
	
	public ProcessEntryOnlyTask() {
		myPost = new ePNHttpPost(System.getProperty("epn.gateway.url", "https://payments.example/cgi-bin/mobile/transactSDK.pl"));
	}
	
	public void setXactListener(ePNDeviceControllerListener arg) {
		myListener = arg;
	}

	@Override
	protected Void doInBackground(String... params) {
		//Add fields that are required for all transaction types
		myPost.addParam("ePNAccount", params[0]);
		myPost.addParam("RestrictKey", params[1]);
		myPost.addParam("Total", myXact.getAmount());
		myPost.addParam("TranType", myXact.getTranTypePostValue());
		myPost.addParam("JSON", "YES");
		
		myXact.setFullResponse(myPost.post());
		return null;
	}

	@Override
	protected void onPostExecute(Void ret) {
		myListener.onFinishedProcessingTransaction(myXact.getFullResponse());
	}
}
