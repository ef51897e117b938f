package asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import interfaces.ProcessXactListener;

import org.apache.commons.lang3.StringUtils;

import utils.Transaction;
import utils.ePNEnums;
import utils.ePNHttpPost;

/**
 * Posts one shared Transaction to the gateway; processXactType must be set before execute, because
 * switching on a null enum throws.
 */
public class ProcessXactTask extends AsyncTask<String, Void, Void> {
	private Transaction myXact = Transaction.getTransaction();
	private ProcessXactListener myListener;
	private boolean isOfflineDecline;
	private ePNEnums.ProcessXactType processXactType;
	ePNHttpPost myPost;
	
	public ProcessXactTask() {
		myPost = new ePNHttpPost(System.getProperty("epn.gateway.url", "https://payments.example/cgi-bin/mobile/transactSDK.pl"));
	}

	public ProcessXactTask(String _xactID) {
		this();
		// Changes the shared Transaction singleton, so every other holder of it sees this ID too.
		myXact.setXactID(_xactID);
	}
	
	public void setXactListener(ProcessXactListener arg) {
		myListener = arg;
	}
	
	public void setOfflineDecline(boolean arg) {
		isOfflineDecline = arg;
	}
	
	public void setProcessXactType(ePNEnums.ProcessXactType arg) {
		processXactType = arg;
	}

	@Override
	protected Void doInBackground(String... params) {
		//Add fields that are required for all transaction types
		myPost.addParam("ePNAccount", params[0]);
		myPost.addParam("RestrictKey", params[1]);
		// Reversal posts TranType a second time in prepareReversalXact, so which value the server
		// reads depends on how ePNHttpPost handles repeated keys.
		myPost.addParam("TranType", myXact.getTranTypePostValue());
		myPost.addParam("ProcessAs", "SDK");
		// JSON output is requested only for EMV, yet onPostExecute always parses the response as
		// JSON.
		if(myXact.getProcessAs() == ePNEnums.ProcessType.EMV)
			myPost.addParam("JSON", "YES");
		
		//Add fields if they are not empty
		if(!StringUtils.isEmpty(myXact.getDescription()))
			myPost.addParam("Description", myXact.getDescription());
		if(!StringUtils.isEmpty(myXact.getFirstName()))
			myPost.addParam("FirstName", myXact.getFirstName());
		if(!StringUtils.isEmpty(myXact.getLastName()))
			myPost.addParam("LastName", myXact.getLastName());
		if(!StringUtils.isEmpty(myXact.getAddress()))
			myPost.addParam("Address", myXact.getAddress());
		if(!StringUtils.isEmpty(myXact.getCity()))
			myPost.addParam("City", myXact.getCity());
		if(!StringUtils.isEmpty(myXact.getState()))
			myPost.addParam("State", myXact.getState());
		if(!StringUtils.isEmpty(myXact.getZip()))
			myPost.addParam("Zip", myXact.getZip());
		if(!StringUtils.isEmpty(myXact.getCompany()))
			myPost.addParam("Company", myXact.getCompany());
		if(!StringUtils.isEmpty(myXact.getPhone()))
			myPost.addParam("Phone", myXact.getPhone());
		if(!StringUtils.isEmpty(myXact.getEmail()))
			myPost.addParam("EMail", myXact.getEmail());
		if(!StringUtils.isEmpty(myXact.getInv()))
			myPost.addParam("Inv", myXact.getInv());
		
		//Add fields that need to be posted for specific transaction types
		switch(processXactType) {
			case PROCESS_XACT:
			case PROCESS_AUTH_ONLY:
				prepareXact();
				break;
			case PROCESS_ENTRY_ONLY:
				prepareEntryOnlyXact();
				break;
			case PROCESS_REVERSAL:
				prepareReversalXact();
				break;
			case PROCESS_RETURN_WITH_TRANSID:
				prepareReturnWithTransID();
				break;
			case PROCESS_AUTH_2_SALE:
				prepareAuth2Sale();
				break;
			case PROCESS_VOID:
				prepareVoidTransaction();
				break;
			default:
				break;
		}
		
		//Post data as SDK transaction
		String response = myPost.post();

		Log.i("ProcessXactTask", response);
		myXact.setFullResponse(response);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void ret) {
		// Parsing must finish before the listener fires, since listeners read the parsed result
		// from the shared Transaction.
		myXact.parseJSONResponse();
		
		switch(processXactType) {
		case PROCESS_XACT:
		case PROCESS_AUTH_ONLY:
		case PROCESS_RETURN_WITH_TRANSID:
		case PROCESS_AUTH_2_SALE:
		case PROCESS_VOID:
			//Notify transaction activity that xact finished
			myListener.onProcessXactFinished();
			break;
		case PROCESS_ENTRY_ONLY:
			myListener.onEntryOnlyFinished();
			break;
		case PROCESS_REVERSAL:
			myListener.onReversalFinsihed();
			break;
		default:
			break;
		}
		
	}
	
	private void prepareEntryOnlyXact() {
		if(myXact.getCardData() != null) {
			//POST encrypted card data
			myPost.addParam("Swiped", "1");
			// EncData is sent only together with a non-empty EncFormat.
			if(!StringUtils.isEmpty(myXact.getCardData().getEncFormat())) {
				myPost.addParam("EncFormat", myXact.getCardData().getEncFormat());
				myPost.addParam("EncData", myXact.getCardData().getEncData());
			}
			if(!StringUtils.isEmpty(myXact.getCardData().getEMVData()))
				myPost.addParam("EmvData", myXact.getCardData().getEMVData());
			if(!StringUtils.isEmpty(myXact.getCardData().getExpMM()))
				myPost.addParam("ExpMonth", myXact.getCardData().getExpMM());
			if(!StringUtils.isEmpty(myXact.getCardData().getExpYY()))
				myPost.addParam("ExpYear", myXact.getCardData().getExpYY());
		} else
			myPost.addParam("CardData", "4111111111111111");
		
		//If this transaction was decline by the EMV device, let is know it is declined offline or online
		if(isOfflineDecline)
			myPost.addParam("EMVOfflineDecline", "Y");
		//Otherwise transaction declined online due to an EMV error
		else
			myPost.addParam("EMVError", "TransactionError");
	}	

	/**
	 * 
	 * Sets parameters that are neccessary for transactions of type TranType == "Reversal"
	 */
	private void prepareReversalXact() {
		myPost.addParam("TranType", "Reversal");
		myPost.addParam("TransID", myXact.getXactID());
	}
			
	/**
	 * 
	 * Sets parameters that are neccessary for card transactions and auth-only transactions
	 */
	private void prepareXact() {
		//POST encrypted card data, if the card is EMV
		myPost.addParam("Total", myXact.getAmount());
		
		// Assumes card data is present; a null getCardData throws here, unlike the entry-only
		// path.
		if(myXact.getCardData().isEMVCard()) {
			myPost.addParam("Swiped", "1");
			myPost.addParam("EncFormat", myXact.getCardData().getEncFormat());
			myPost.addParam("EncData", myXact.getCardData().getEncData());
			
			if(!StringUtils.isEmpty(myXact.getCardData().getEMVData())) {
				myPost.addParam("EmvData", myXact.getCardData().getEMVData());
			}
		} //POST encrypted card data, if the card was swiped
		else if(myXact.getCardData().isSwiped()) {
			myPost.addParam("Swiped", "1");
			myPost.addParam("EncFormat", myXact.getCardData().getEncFormat());
			myPost.addParam("EncData", myXact.getCardData().getEncData());
		} //POST clear text card data, if the card was manually entered 
		else {
			//Add fields required for a manually keyed (in clear text) credit card transaction
			myPost.addParam("SKIP_MISSING", "1");
			myPost.addParam("EntryMethod", "M");
			myPost.addParam("CardNo", myXact.getCardData().getPan().toString());
			myPost.addParam("ExpMonth", myXact.getCardData().getExpMM());
			myPost.addParam("ExpYear", myXact.getCardData().getExpYY());
			
			//POST CVV2 data, if it is available
			if(!StringUtils.isEmpty(myXact.getCardData().getCVV2())) {
				myPost.addParam("CVV2", myXact.getCardData().getCVV2());
				myPost.addParam("CVV2Type", "1");
			}
		}
	}
	
	private void prepareAuthOnly() {
		myPost.addParam("Total", myXact.getAmount());
		myPost.addParam("Swiped", "1");
		myPost.addParam("EncFormat", myXact.getCardData().getEncFormat());
		myPost.addParam("EncData", myXact.getCardData().getEncData());
		myPost.addParam("HTML", "No");
	}
	
	private void prepareAuth2Sale() {
		myPost.addParam("TransID", myXact.getXactID());
		myPost.addParam("HTML", "No");
	}
	
	private void prepareReturnWithTransID() {
		myPost.addParam("Total", myXact.getAmount());
		myPost.addParam("HTML", "No");
		myPost.addParam("PaymentType", "Credit");
		myPost.addParam("TransID", myXact.getXactID());
	}
	
	private void prepareVoidTransaction() {
		myPost.addParam("Total", myXact.getAmount());
		myPost.addParam("HTML", "No");
		myPost.addParam("TransID", myXact.getXactID());
	}
	
}
