/*
 * Keeps a pool of HSMWrapper connections to the HSMs named in a properties file and sends card and
 * data operations through them. The constructor calls initialize, which loads the file, builds an
 * HSMConfiguration per HSM, checks the sizes and opens the first connections; it also creates the
 * free and busy lists, so it must succeed before any operation runs. Each operation gets a wrapper
 * from getConnection and calls it. An answer frees the wrapper and zeroes its HSM's failure
 * counter. No answer raises the counter, may mark the HSM faulty, frees the wrapper and repeats
 * the call.
 */
package com.i2c.services.hsm;

import com.i2c.hsm.api.HSMResponse;
import com.i2c.hsm.api.HSMWrapper;
import com.i2c.logger.api.CommonUtilities;
import com.i2c.logger.api.Constants;
import com.i2c.logger.api.LogLevel;
import com.i2c.notifier.api.MailService;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

/**
 * Every move between the free and busy lists happens in getConnection, makeConnectionFree or
 * markHSMAsFaulty, which synchronize on the pool, as do checkFaultyCondition and the two-argument
 * reInitialize. The public operation methods are not synchronized, so their reads and writes of
 * the failure counters happen outside that lock.
 */
public class HSMPool {

	/**
	 * Configuration path recorded by the constructor and by a successful reInitialize, and
	 * returned by getCnfFile. A direct call to the public initialize does not change it, and a
	 * failed reInitialize without saved settings clears it to an empty string.
	 */
	private String cnfFile_;

	/**
	 * Local host address included in the admin mails. It is static, so all pools share it, and the
	 * constructor sets it before initialize because loading and validating the file can already
	 * send mail.
	 */
	private static String hostIp_;

	/**
	 * Set from the monitor key on each initialize; a missing key counts as on because getValue
	 * supplies "1" for it. Only when true does markHSMAsFaulty start a ReInitMntrThread.
	 */
	private boolean isMonitor;

	/**
	 * Connections added per growth step. getConnection grows the pool only while at least this
	 * many places remain below m_iMaxPoolSize. At 0, increasePool stops before opening anything,
	 * so the pool never grows past its initial connections.
	 */
	private int m_iIncrementalPoolSize;

	/**
	 * Size the free list is filled to by initConnection; the five-argument initialize rejects
	 * settings in which it exceeds m_iMaxPoolSize.
	 */
	private int m_iInitialPoolSize;

	/**
	 * Position in m_objHSMConfs where increasePool resumes. initConnection sets it to where the
	 * initial fill stopped, and increasePool advances it; once it equals the array length, no
	 * later growth step can add a connection.
	 */
	private int m_iLastHSMUsedIndex;

	/**
	 * Slot of the HSM at m_iLastHSMUsedIndex where increasePool resumes, so growth continues after
	 * the last slot opened instead of reopening slots already counted against that HSM's max
	 * limit.
	 */
	private int m_iLastMaxConUsed;

	/**
	 * Consecutive failures at which checkFaultyCondition reports true. The file value only has to
	 * be a non-negative integer; at 0 the first failure already marks the HSM faulty, since the
	 * count is raised before the check.
	 */
	private int m_iMaxFaultyTries;

	/**
	 * Upper bound on free plus busy wrappers. Wrappers removed by markHSMAsFaulty no longer count,
	 * which can leave room for the pool to grow again after a fault.
	 */
	private int m_iMaxPoolSize;

	/**
	 * HSM settings in file order. markHSMAsFaulty sets entries' status to false, and
	 * initConnection and increasePool open no connections for such entries. A reload replaces the
	 * array, so statuses come from the file again.
	 */
	private HSMConfiguration[] m_objHSMConfs;

	/**
	 * Passed to every HSMWrapper the pool opens.
	 */
	private String m_strLogFilePath;
	/**
	 * Wrappers handed out by getConnection and not yet given back. makeConnectionFree returns a
	 * wrapper to the free list only if it is still here.
	 */
	private Vector m_vBusyCon;
	/**
	 * Failure count of each HSM in this pool. Each initialize call appends one "0" per configured
	 * HSM, and callers index it by the position of an IP in m_vIP. Counts are kept as decimal
	 * strings; a failed call raises its HSM's count and a successful one sets it back to "0", so
	 * they count consecutive failures.
	 */
	private Vector m_vFaultIncrement = new Vector();
	/**
	 * Idle wrappers, used as a stack: freed and newly opened wrappers go on the end and
	 * getConnection takes the last, so the most recently freed wrapper is handed out first.
	 */
	private Vector m_vFreeCon;
	/**
	 * IP of each configured HSM in configuration order. Failure counters are found by an IP's
	 * position here. Entries are appended on every initialize and never
	 * removed in this class.
	 */
	private Vector m_vIP = new Vector();
	/**
	 * Alias of this pool set, used only in log and mail text here. A missing key costs an admin
	 * mail and leaves it null without stopping initialization.
	 */
	private String poolSetAlias;

	/**
	 * Properties last loaded by any instance. Being static, it is shared, so every pool's getValue
	 * reads whichever file was loaded most recently.
	 */
	private static Properties prop;
	/**
	 * Passed to each ReInitMntrThread that markHSMAsFaulty starts; the file must give it as a
	 * non-negative integer.
	 */
	private int reInitilizeMntrTime;

	/**
	 * The monitor started by markHSMAsFaulty, so that at most one runs for this pool.
	 */
	private ReInitMntrThread m_objReInitMntrThread;

	/**
	 * 
	 * This API will initialize the hsm pool
	 * 
	 * @exception IOException
	 *                If failed to initialize the hsm pool, then exception will
	 *                be thrown.
	 */
	public HSMPool(String a_strLogFilePath, String a_strConfFilePath)
			throws IOException {
		// getLocalHost throws UnknownHostException, an IOException, when the local name cannot be
		// resolved, so construction fails before the file is read.
		InetAddress inAddress = InetAddress.getLocalHost();
		hostIp_ = inAddress.getHostAddress();
		// Stored before initialize because initConnection passes it to each HSMWrapper it opens.
		m_strLogFilePath = a_strLogFilePath;
		if (!initialize(a_strConfFilePath)) // If failed to initialize the pool
											// then it will throw the exception.
		{
			throw new IOException(
					"Exception is Initilization of the HSM Connection Pool");
		}
		// Reached only after initialize succeeded; on failure the exception above means no pool
		// object is produced.
		cnfFile_ = a_strConfFilePath;
	}

	/**
	 * 
	 * This method will check the faulty condition of the hsm and returns true
	 * or false depending upon the criteria.
	 */
	private synchronized boolean checkFaultyCondition(int a_iHSMIndex) {
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in checkFaultyCondition method//////////");
		// The count checked here is the HSM's run of failures since its last success. With
		// max_tries_to_verify_faulty_hsm = 3, the third failure in a row returns true, and so does
		// every further one until a call on that HSM succeeds. a_iHSMIndex must be a valid position
		// in the counter list.
		int i_faultyNo = Integer.parseInt((String) m_vFaultIncrement
				.elementAt(a_iHSMIndex));
		if (i_faultyNo >= m_iMaxFaultyTries) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * This method will decrypt the passed data using the index key.
	 */
	public String doDecrypt(String a_strCipherData, int i_keyIndex) {
		// Takes a connection, decrypts with the key at i_keyIndex and returns the result, or null
		// when no connection can be had. A null result from the wrapper counts as one failure for
		// that HSM, the connection is freed, and the call repeats until one succeeds or
		// getConnection returns null.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append(
										"/////////////////In doDecrypt method against data ")
								.append(maskForLog(a_strCipherData)).toString());

		// May open new connections through increasePool before returning; null means the free list
		// was empty and no growth step was possible.
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_WARNING),
							new StringBuffer()
									.append(
											"Connection not found against request ")
									.append(maskForLog(a_strCipherData)).toString());

			return null;
		}

		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("Data: ")
								.append(maskForLog(a_strCipherData))
								.append(" has assigned the HSM with IP:")
								.append(obj_hsmWrapper.getIP()).append(
										" , Port: ").append(
										obj_hsmWrapper.getPort()).toString());

		String str_decData = null;

		// A null result is the only failure signal here; any other string, whatever it holds, is
		// returned as the answer.
		str_decData = obj_hsmWrapper.doDecrypt(a_strCipherData, i_keyIndex);

		if (str_decData != null) {
			makeConnectionFree(obj_hsmWrapper);
			// The counter is reset after the wrapper is freed and outside the pool lock. indexOf
			// returns the first m_vIP entry with this IP, so configured HSMs that share an IP
			// share one counter.
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));

			return str_decData;
		}

		else {
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			// Records one more failure for this HSM in the counter list.
			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			// When this is true, markHSMAsFaulty takes the wrapper out of both lists, so the
			// makeConnectionFree call below finds nothing to move and the retry must use another
			// wrapper.
			if (checkFaultyCondition(i_hsmIndex)) {
				CommonUtilities.getLogger().log(
						LogLevel.getLevel(Constants.LOG_WARNING),
						"HSM is faulty");
				markHSMAsFaulty(obj_hsmWrapper);
			}

			// A wrapper not marked faulty goes on the end of the free list, where the retry's
			// getConnection normally takes it again. Example with a threshold of 3 and no other
			// callers: the count goes 1, 2, 3 on the same wrapper, the third failure removes it,
			// and the fourth attempt gets another wrapper, possibly to the same HSM, or null.
			makeConnectionFree(obj_hsmWrapper);
			// Each retry is a nested call, so the chain ends only on an answer or when
			// getConnection returns null.
			return doDecrypt(a_strCipherData, i_keyIndex);
		}
	}

	/**
	 * 
	 * This method will decrypt the passed data.
	 */
	public String doDecrypt(String a_strCipherData) {
		// Same acquire, call, count and retry steps as doDecrypt(String, int), only without
		// passing a key index to the wrapper.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append(
										"//////////////////In doDecrypt method against data ")
								.append(maskForLog(a_strCipherData)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_WARNING),
							new StringBuffer()
									.append(
											"Connection not found against request ")
									.append(maskForLog(a_strCipherData)).toString());

			return null;
		}

		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("Data: ")
								.append(maskForLog(a_strCipherData))
								.append(" has assigned the HSM with IP:")
								.append(obj_hsmWrapper.getIP()).append(
										" , Port: ").append(
										obj_hsmWrapper.getPort()).toString());

		String str_decData = null;

		// Again only a null result counts as a failure of this HSM.
		str_decData = obj_hsmWrapper.doDecrypt(a_strCipherData);

		if (str_decData != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));

			return str_decData;
		}

		else {
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				CommonUtilities.getLogger().log(
						LogLevel.getLevel(Constants.LOG_WARNING),
						"HSM is faulty");

				markHSMAsFaulty(obj_hsmWrapper);
			}

			makeConnectionFree(obj_hsmWrapper);
			// The retry passes the same data, so it ends as in the keyed overload.
			return doDecrypt(a_strCipherData);
		}
	}

	/**
	 * 
	 * This method will encrypt the passed data using the index key.
	 */
	public String doEncrypt(String a_strCipherData, int i_keyIndex) {
		// Same steps as doDecrypt with the wrapper's doEncrypt; when getConnection returns null,
		// this logs at info level rather than as a warning and returns null.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append(
										"////////////////In doEncrypt method against data ")
								.append(maskForLog(a_strCipherData)).toString());

		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("Data: ")
								.append(maskForLog(a_strCipherData))
								.append(" has assigned the HSM with IP:")
								.append(obj_hsmWrapper.getIP()).append(
										" , Port: ").append(
										obj_hsmWrapper.getPort()).toString());

		String str_encData = null;

		// Any non-null string is treated as the encrypted result and returned; a null from the
		// wrapper raises the counter for the wrapper's IP.
		str_encData = obj_hsmWrapper.doEncrypt(a_strCipherData, i_keyIndex);

		if (str_encData != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));

			return str_encData;
		}

		else {
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				CommonUtilities.getLogger().log(
						LogLevel.getLevel(Constants.LOG_WARNING),
						"HSM is faulty");
				markHSMAsFaulty(obj_hsmWrapper);
			}
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer().append("returning from doEncrypt ").append(maskForLog(a_strCipherData)).toString());
			makeConnectionFree(obj_hsmWrapper);
			// Retried with the same data and key index until an answer or a null connection.
			return doEncrypt(a_strCipherData, i_keyIndex);
		}
	}

	/**
	 * 
	 * This method will encrypt the passed data.
	 */
	public String doEncrypt(String a_strCipherData) {
		// Key-less form of doEncrypt, following the same flow.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append(
										"/////////////////In doEncrypt method against data ")
								.append(maskForLog(a_strCipherData)).toString());

		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("Data: ")
								.append(maskForLog(a_strCipherData))
								.append(" has assigned the HSM with IP:")
								.append(obj_hsmWrapper.getIP()).append(
										" , Port: ").append(
										obj_hsmWrapper.getPort()).toString());
		String str_encData = null;

		// A null return from the wrapper sends this call into the failure branch.
		str_encData = obj_hsmWrapper.doEncrypt(a_strCipherData);

		if (str_encData != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));

			return str_encData;
		}

		else {
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				CommonUtilities.getLogger().log(
						LogLevel.getLevel(Constants.LOG_WARNING),
						"HSM is faulty");
				markHSMAsFaulty(obj_hsmWrapper);
			}
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer().append("returning from doDecrypt").append(maskForLog(a_strCipherData)).toString());
			makeConnectionFree(obj_hsmWrapper);
			// Retries through this same overload, so the key-less call stays key-less on every
			// attempt.
			return doEncrypt(a_strCipherData);
		}
	}

	/**
	 * 
	 * This method will generate the Card Verification Code for the passed
	 * a_strCardNo
	 * 
	 * @param a_strCardNo
	 *            Card number
	 * @param a_strExpiryDate
	 *            Card Expiry date
	 * @param a_strServiceCode
	 *            Card Service code
	 * 
	 * @return HSM response, null if no connection is available
	 * 
	 */

	public HSMResponse generateCVC(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode) {
		// Unlike the string operations, the HSM call below is wrapped in a catch of Exception, so
		// a thrown error is treated like a missing answer: it counts as a failure and leads to a
		// retry.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in generateCVC method//////////");
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("in the method Generate CVC against card# ")
								.append(maskForLog(a_strCardNo)).toString());

		// A null here returns null at once; no counter changes when no connection could be had.
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());

		HSMResponse obj_hsmResponse = null;
		try {
			obj_hsmResponse = obj_hsmWrapper.generateCardVerificationCode(
					a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
		} catch (Exception ex) {
			// The exception itself is not logged; obj_hsmResponse stays null, which sends the call
			// to the failure branch below.
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Null response in Generate CVC method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		// Any response that carries a code counts as an answer, whatever result the code reports,
		// so it frees the wrapper and resets the counter. Only a missing response or code counts
		// toward marking the HSM faulty.
		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Generate CVC method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}
		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());

			// If failures reach the maximum faulty tries then mark the HSM as
			// faulty
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			// The counter is stored as a decimal string, so it is parsed, raised by one and stored
			// back as a new string.
			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			// Reads back the value just stored, so the threshold is compared with the count
			// including this failure.
			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());

				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			// Returns the wrapper to the free list unless markHSMAsFaulty has just removed it.
			makeConnectionFree(obj_hsmWrapper);
			
			// Same card data and key index on every retry; the chain of nested calls ends on an
			// answer or when no connection remains.
			return generateCVC(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode);
		}
	}

	/**
	 * 
	 * This method will generate the CVC2 for the passed a_strCardNo
	 * 
	 * @param a_strCardNo
	 *            Card number
	 * @param a_strExpiryDate
	 *            Card Expiry date
	 * @param a_strServiceCode
	 *            Card Service code
	 * 
	 * @return HSM response, null if no connection is available
	 * 
	 */

	public HSMResponse generateCVC2(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode) {
		// Same flow as generateCVC, calling generateCardVerificationCode2 on the wrapper instead.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in generateCVC2 method//////////");
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append(
						"in the method Generate CVC2 against card# ").append(
						maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());

		HSMResponse obj_hsmResponse = null;
		try {
			obj_hsmResponse = obj_hsmWrapper.generateCardVerificationCode2(
					a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
		} catch (Exception ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM Response is nll inGenerate CVC2 method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		// An answer is any response with a non-null code, as in generateCVC.
		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(			
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Generate CVC2 method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}

		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());

			// If failures reach the maximum faulty tries then mark the HSM as
			// faulty
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());

				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries through generateCVC2 itself, not generateCVC.
			return generateCVC2(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode);
		}
	}

	/**
	 * 
	 * This method will generate the CVV for the passed a_strCardNo
	 * 
	 * @param a_strCardNo
	 *            Card number
	 * @param a_strExpiryDate
	 *            Card Expiry date
	 * @param a_strServiceCode
	 *            Card Service code
	 * 
	 * @return HSM response, null if no connection is available
	 * 
	 */

	public HSMResponse generateCVV(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode) {
		// Same flow as generateCVC, calling generateCardVerificationValue on the wrapper.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in generateCVV method//////////");
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("in the method Generate CVV against card# ")
								.append(maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());

		HSMResponse obj_hsmResponse = null;
		try {
			obj_hsmResponse = obj_hsmWrapper.generateCardVerificationValue(
					a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
		} catch (Exception ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Null response in Generate CVV method against card# ")
									.append(maskForLog(a_strCardNo)).toString());
		}

		// The success test and counter reset match the other card operations.
		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Generate CVV method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}

		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());

			// If failures reach the maximum faulty tries then mark the HSM as
			// faulty
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());

				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Each retry goes back through getConnection, which may hand out the same wrapper
			// again if it was not marked faulty.
			return generateCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode);
		}
	}

	/**
	 * 
	 * This method will generate the CVV2 for the passed a_strCardNo
	 * 
	 * @param a_strCardNo
	 *            Card number
	 * @param a_strExpiryDate
	 *            Card Expiry date
	 * @param a_strServiceCode
	 *            Card Service code
	 * 
	 * @return HSM response, null if no connection is available
	 * 
	 */

	public HSMResponse generateCVV2(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode) {
		// Same flow as generateCVC, calling generateCardVerificationValue2 on the wrapper.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in generateCVV2 method//////////");
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append(
						"in the method Generate CVV2 against card# ").append(
						maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());

		HSMResponse obj_hsmResponse = null;
		try {
			obj_hsmResponse = obj_hsmWrapper.generateCardVerificationValue2(
					a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
		} catch (Exception ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Generate CVV2 method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Generate CVV2 method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		} else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());

			// If failures reach the maximum faulty tries then mark the HSM as
			// faulty
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());

				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries through generateCVV2 with unchanged arguments.
			return generateCVV2(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode);
		}
	}

	/**
	 * Runs the wrapper's generatePIN with the card number, PIN, PIN length and key index, using
	 * the same acquire, call, count and retry steps as generateCVC; returns null when no
	 * connection can be had.
	 */
	public HSMResponse generatePIN(String a_strCardNo, String a_strPIN,
			int a_iPINLen, int a_iPVKIndex) {
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in Pin generation method//////////");
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("in the method Generate PIN against card# ")
								.append(maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());

		HSMResponse obj_hsmResponse = null;
		try {
			obj_hsmResponse = obj_hsmWrapper.generatePIN(a_strCardNo, a_strPIN,
					a_iPINLen, a_iPVKIndex);
		} catch (Exception ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Response is null in generate PIN method against card# ")
									.append(maskForLog(a_strCardNo)).toString());
		}

		// The response is handed back as soon as it carries any code; the caller has to read that
		// code for the outcome.
		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Generate PIN method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}

		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());

			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());

				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries with the same PIN arguments.
			return generatePIN(a_strCardNo, a_strPIN, a_iPINLen, a_iPVKIndex);
		}
	}

	/**
	 * This methods return the location of the config file
	 * @return the config file path
	 */
	public String getCnfFile() {
		return cnfFile_;
	}

	/**
	 * 
	 * Function to get the connection from the pool
	 * 
	 */

	private synchronized HSMWrapper getConnection() {
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"/////////In get Connection method/////////////");
		
		// Counts the wrappers the pool holds now; wrappers removed by markHSMAsFaulty are in
		// neither list and no longer count.
		int i_currPollSize = m_vFreeCon.size() + m_vBusyCon.size();

		if (!m_vFreeCon.isEmpty()) {
			// makeConnectionBusy appends the last free wrapper to the busy list, so lastElement
			// below is that same wrapper.
			if (makeConnectionBusy(m_vFreeCon.size() - 1)) {
				CommonUtilities.getLogger().log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"Connection found and returning it");
				return (HSMWrapper) m_vBusyCon.lastElement();
			} else {
				return null;
			}
		} else if (i_currPollSize < getMaxPoolSize()) {
			// Example: maximum 10, increment 4 and 4 wrappers held leave 6 places, so the pool
			// grows by 4. With 8 held only 2 remain, fewer than the increment, and null is
			// returned even though the pool is below its maximum.
			int i_availablePollSize = getMaxPoolSize() - i_currPollSize;
			// At an increment of 0 this is always true, and increasePool then opens nothing, so
			// the warning below is logged and null returned.
			if (i_availablePollSize >= getIncrementalPoolSize()) {
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Calling the increase pool size\n Available pool size : ")
										.append(i_availablePollSize).append(
												"\nIncremental pool size : ")
										.append(getIncrementalPoolSize())
										.toString());
				// After growth, the nested call finds the new wrappers on the free list; the lock
				// is reentrant, so holding it across the call is allowed.
				if (increasePool()) {
					return getConnection();
				} else {
					CommonUtilities.getLogger().log(
							LogLevel.getLevel(Constants.LOG_WARNING),
							new StringBuffer().append(
									"No limit to increase the pool size ---> ")
									.append(
											m_vBusyCon.size()
													+ m_vFreeCon.size())
									.toString());
				}
			}
		}
		// Reached when the pool is at its maximum, when the places left are fewer than one growth
		// step, or when growth opened nothing.
		return null;
	}

	private int getIncrementalPoolSize() {
		return m_iIncrementalPoolSize;
	}

	/**
	 * Masks the passed value for logging, keeping only its last four
	 * characters visible.
	 */
	private static String maskForLog(String a_strValue) {
		// A null value is logged as null.
		if (a_strValue == null) {
			return null;
		}
		// Example: a 16-character card number becomes twelve stars followed by its last four
		// characters; a value of four characters or fewer is masked entirely.
		int i_visible = a_strValue.length() > 4 ? 4 : 0;
		StringBuffer obj_masked = new StringBuffer();
		for (int i = 0; i < a_strValue.length() - i_visible; i++) {
			obj_masked.append('*');
		}
		return obj_masked.append(
				a_strValue.substring(a_strValue.length() - i_visible))
				.toString();
	}

	private int getInitialPoolSize() {
		return m_iInitialPoolSize;
	}

	private int getLastHSMUsedIndex() {
		return m_iLastHSMUsedIndex;
	}

	private int getLastMaxConUsed() {
		return m_iLastMaxConUsed;
	}

	private int getMaxPoolSize() {
		return m_iMaxPoolSize;
	}

	/**
	 * Reads one key from the static Properties and checks it by kind. Status and monitor keys fall
	 * back to "1" and must be "1" or "0". Alias and IP keys are returned trimmed without checks.
	 * Every other key must be present and all digits. A rejection mails the admins and returns
	 * null, which initialize turns into a failed start. Nothing is cached, so a key read twice is
	 * checked, and can be mailed about, twice.
	 */
	private String getValue(String keyName) {
		String message = "";
		if (prop == null) {
			message = new StringBuffer()
					.append(
							"\nProperty file object is null on the following machine\n\t IP: ")
					.append(hostIp_).append("").toString();
			new MailService().sendAdminEmail(message);
			return null;
		}
		String keyValue = prop.getProperty(keyName);

		// Because the status test uses startsWith, each numbered status key gets this default: an
		// HSM without a status entry counts as healthy, and a missing monitor key turns monitoring
		// on.
		if (keyValue == null
				&& (keyName.startsWith(FileParameters.HSM_STATUS) || keyName
						.equals(FileParameters.IS_MNTR_ON))) {
			return "1";
		}
		if (keyName.equals(FileParameters.IS_MNTR_ON)
				|| keyName.startsWith(FileParameters.HSM_STATUS)) {
			// Compared after trimming, so a value with surrounding spaces passes and is returned
			// trimmed at the end.
			if (!keyValue.trim().equals("1") && !keyValue.trim().equals("0")) {
				message = new StringBuffer()
						.append(
								"\nInvalid Property file key value on the following machine\n\t IP: ")
						.append(hostIp_).append("\n\t 1- Key Name = ").append(
								keyName).append("\n\tKey Value = ").append(
								keyValue).append(
								"\n Value should be 1 or 0 depending on HSM status(1-->OK, 0-->Faulty)")
						.toString();
				new MailService().sendAdminEmail(message);
				return null;
			}
		} else {
			if (keyValue != null) {
				// The alias is matched with endsWith and the IP key with indexOf, so the numbered
				// IP keys built in initialize also skip the digit check and keep their text as
				// written, apart from trimming.
				if (keyName.endsWith(FileParameters.POOL_SET_ALIAS)
						|| keyName.indexOf(FileParameters.HSM_IP) != -1) {
					return keyValue.trim();
				}

				// Rejects signs, decimal points and inner spaces, so only non-negative integers
				// pass. A digit string beyond the int range still passes here and makes the
				// parseInt below throw NumberFormatException.
				for (int i = 0; i < keyValue.trim().length(); i++) {
					char ch = keyValue.trim().charAt(i);
					if (!Character.isDigit(ch)) {
						message = new StringBuffer()
								.append(
										"\nInvalid Property file key value on the following machine\n\t IP: ")
								.append(hostIp_).append("\n\t 1- Key Name = ")
								.append(keyName).append("\n\tKey Value = ")
								.append(keyValue).append(
										"\n Value should be Positive Numaric")
								.toString();
						new MailService().sendAdminEmail(message);
						return null;
					}
				}

				if (Integer.parseInt(keyValue.trim()) < 0) {
					message = new StringBuffer()
							.append(
									"\nInvalid Property file key value on the following machine\n\t IP: ")
							.append(hostIp_).append("\n\t 1- Key Name = ")
							.append(keyName).append("\n\tKey Value = ").append(
									keyValue).append(
									"\n Value should be Positive Numaric")
							.toString();
					new MailService().sendAdminEmail(message);
					return null;
				}
			} else if (keyValue == null) {
				message = new StringBuffer()
						.append(
								"\nInvalid Property file key value on the following machine\n\t IP: ")
						.append(hostIp_).append("\n\t 1- Key Name = ").append(
								keyName).append("\n\tKey Value = ").append(
								keyValue).append(
								"\n Value should be Positive Numaric")
						.toString();
				new MailService().sendAdminEmail(message);
				return null;
			}
		}
		// Reached for status and monitor values that are "1" or "0", and for numeric values that
		// passed the checks.
		return keyValue.trim();
	}

	/**
	 * 
	 * This method will increase the connection pool size by the incerement pool
	 * size
	 */

	private boolean increasePool() {
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_WARNING),
						"//////////////////Increasing pool////////////////");
		// b_flag ends both loops once a growth step is complete; b_increaseFlage records whether
		// any wrapper was opened and is the result.
		boolean b_flag = false;
		boolean b_increaseFlage = false;
		HSMWrapper obj_hsmWraper = null;
		int i_maxLtConnection = 0;
		int i = 0, j = 0;
		int i_counter = 0;
		// Starts at the saved HSM. HSMs before it are not revisited until initialize resets the
		// cursor, so once it passes the last HSM every call returns false.
		for (i = getLastHSMUsedIndex(); i < m_objHSMConfs.length; i++) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Increasing connections of HSM with IP--->")
									.append(m_objHSMConfs[i].getIP()).append(
											"<-------->Port------>").append(
											m_objHSMConfs[i].getPort())
									.toString());
			// Faulty HSMs are passed over without using their slots, and the reset below makes the
			// next HSM start at slot 0.
			if (m_objHSMConfs[i].getHSMStatus()) {
				i_maxLtConnection = m_objHSMConfs[i].getMaxLimit();
				// Starts at the saved slot only for the first HSM visited in this call; later HSMs
				// start at 0.
				for (j = getLastMaxConUsed(); j < i_maxLtConnection; j++) {
					try {
						// Checked before each open, so the step stops with j at the first unopened
						// slot, which becomes the saved cursor.
						if (i_counter >= getIncrementalPoolSize()
								|| m_vBusyCon.size() + m_vFreeCon.size() > getMaxPoolSize()) {
							b_flag = true;
							break;
						}
						// The new wrapper goes straight on the free list, where getConnection's
						// nested call hands it out.
						obj_hsmWraper = new HSMWrapper(m_objHSMConfs[i]
								.getIP(), m_objHSMConfs[i].getPort(),
								m_strLogFilePath);
						m_vFreeCon.add(obj_hsmWraper);
						i_counter++;
						b_increaseFlage = true;
						CommonUtilities
								.getLogger()
								.log(
										LogLevel.getLevel(Constants.LOG_INFO),
										new StringBuffer()
												.append(
														"Now current pool set size: ")
												.append(
														m_vBusyCon.size()
																+ m_vFreeCon
																		.size())
												.toString());
					} catch (Exception a_ex) {
						// A wrapper that fails to open is logged and its slot passed over; it
						// neither counts toward the increment nor sets the result.
						CommonUtilities
								.getLogger()
								.log(
										LogLevel.getLevel(Constants.LOG_WARNING),
										new StringBuffer()
												.append(
														"Exception is initilization connections of HSM with \n\t1- IP--->")
												.append(
														m_objHSMConfs[i]
																.getIP())
												.append(
														"\n\t2-Port------>")
												.append(
														m_objHSMConfs[i]
																.getPort())
												.append("\n").append(
														a_ex.getStackTrace())
												.toString());
					}
				}
				// Breaking here skips the reset to slot 0 below, so the saved slot stays within
				// this HSM.
				if (b_flag) {
					break;
				}
			}
			// After an HSM's slots are used up, or it is skipped as faulty, the next HSM starts
			// from slot 0.
			setLastMaxConUsed(0);
		}
		// Example, continuing from initConnection's two HSMs of limit 4 with the cursor at HSM 1,
		// slot 1, and an increment of 2: slots 1 and 2 of HSM 1 are opened, the check stops at j =
		// 3, and the cursor is saved as HSM 1, slot 3.
		setLastHSMUsedIndex(i);
		setLastMaxConUsed(j);
		return b_increaseFlage;
	}

	/**
	 * 
	 * This method will intialize the connections to all the hsm
	 */

	private boolean initConnection() {
		// Fills the free list up to init_pool_size, taking every slot of one HSM before moving to
		// the next in configuration order, skipping HSMs configured as faulty. Example: limits 4
		// and 4 with initial size 5 give four connections to HSM 0 and one to HSM 1, and the cursor
		// is saved at HSM 1, slot 1.
		boolean b_return = false; // return status
		HSMWrapper obj_hsmWrapper = null;
		int i_maxConLimit = 0; // to hold max number of connection to a hsm
		int i_countHSM = 0;
		int i_countCon = 0;

		for (i_countHSM = 0; i_countHSM < m_objHSMConfs.length; i_countHSM++) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"initializing connections of HSM with IP--->")
									.append(m_objHSMConfs[i_countHSM].getIP())
									.append("<-------->Port------>").append(
											m_objHSMConfs[i_countHSM].getPort())
									.append("for poolset: ").append(
											poolSetAlias).toString());
			// As in increasePool, HSMs whose status is false get no connections.
			if (!m_objHSMConfs[i_countHSM].getHSMStatus()) {
				continue;
			}
			i_maxConLimit = m_objHSMConfs[i_countHSM].getMaxLimit();

			for (i_countCon = 0; i_countCon < i_maxConLimit; i_countCon++) {
				try {
					// Compared with the free list alone, which initialize has just replaced with
					// an empty one. With an initial size of 0, the first slot of the first healthy
					// HSM already stops the loops, so every connection comes from increasePool.
					if ((m_vFreeCon.size()) < (m_iInitialPoolSize)) {
						obj_hsmWrapper = new HSMWrapper(
								m_objHSMConfs[i_countHSM].getIP(),
								m_objHSMConfs[i_countHSM].getPort(),
								m_strLogFilePath);
						m_vFreeCon.add(obj_hsmWrapper);
					} else {
						b_return = true;
						break;
					}
				} catch (Exception a_ex) {
					// A connection that fails to open is logged and its slot passed over, so the
					// fill goes on with the next slot or HSM and may end with fewer connections
					// than the initial size.
					CommonUtilities
							.getLogger()
							.log(
									LogLevel.getLevel(Constants.LOG_WARNING),
									new StringBuffer()
											.append(
													"Exception is initilization connections of HSM with IP--->")
											.append(
													m_objHSMConfs[i_countHSM]
															.getIP())
											.append("<-------->Port------>")
											.append(
													m_objHSMConfs[i_countHSM]
															.getPort()).append(
													" for poolset ").append(
													poolSetAlias).toString());
				}
			}
			if (b_return) {
				break;
			}
		}
		// If the HSMs run out before the list is full, the cursor is left at the array length and
		// increasePool can add nothing later.
		setLastHSMUsedIndex(i_countHSM);
		setLastMaxConUsed(i_countCon);
		// Returned on every path, whatever number of connections was opened.
		return true;
	}

	/**
	 * 
	 * This method will validate the passed pool settings and will make the
	 * connections to hsm
	 */
	private boolean initialize(HSMConfiguration[] a_objHSMConfs,
			int a_iInitialPoolSize, int a_iIncrementalPoolSize,
			int a_iMaxPoolSize, int a_iMaxFaultyTries) {
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_WARNING),
						new StringBuffer()
								.append(
										"////////////Making connection for poolset ")
								.append(poolSetAlias).toString());
		// Sum of the max limits of every configured HSM, faulty ones included.
		int i_maxAvailable = 0;

		// These appends happen before validation, so m_vIP and the fault counters grow even
		// when this call returns false.
		for (int i = 0; i < a_objHSMConfs.length; i++) {
			i_maxAvailable += a_objHSMConfs[i].getMaxLimit();
			// After a reload, indexOf keeps finding the earlier entry for an IP already seen, so
			// that HSM keeps using its first counter with the count it had.
			m_vIP.add(a_objHSMConfs[i].getIP());
			m_vFaultIncrement.add("0");
		}

		// Example: limits 4 and 4 give 8 available, so a maximum of 10, or an initial size of 9
		// with a maximum of 8, returns false before any pool field is set.
		if (!(a_iMaxPoolSize <= i_maxAvailable
				&& a_iInitialPoolSize <= a_iMaxPoolSize)) {
			String message = new StringBuffer()
					.append(
							"\nYou have set the increment poolsize to zero on the following machine\n\t IP: ")
					.append(hostIp_).append(
							" while connections are available after initializing in poolset ")
					.append(poolSetAlias).append(
							". To get the best performance please set the increment pool size greater than zero.")
					.toString();
			new MailService().sendAdminEmail(message);

			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_WARNING),
							"Invalid initiazation information provided. Either....");
			return false;
		}

		// Only warns and goes on: with an increment of 0 the pool keeps its initial connections
		// and getConnection never adds more.
		if (a_iInitialPoolSize < a_iMaxPoolSize && a_iIncrementalPoolSize <= 0) {
			String message = new StringBuffer()
					.append(
							"\nAlthough pool set has been initialized on the following machine\n\t IP: ")
					.append(hostIp_).append(
							" but You have set the increment poolsize to ")
					.append(a_iIncrementalPoolSize).append(" in poolset ")
					.append(poolSetAlias).append(
							" while connections are available after initializing. To get the best performance please set the increment pool size greater than zero.")
					.toString();
			new MailService().sendAdminEmail(message);
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_WARNING),
					"Increment pool size is: " + a_iIncrementalPoolSize);
		}

		// Here we can intialize the configuration if does not fall above
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("Initial Pool Size ")
								.append(a_iInitialPoolSize)
								.append("\nIncrement pool Size ")
								.append(a_iIncrementalPoolSize).append(
										"\nMaximum Poll size ").append(
										a_iMaxPoolSize).append(
										" for poolset: ")
								.append(poolSetAlias).toString());
		// Fields are assigned only after validation, so a rejected call leaves earlier sizes and
		// configurations in place.
		m_iInitialPoolSize = a_iInitialPoolSize;
		m_iIncrementalPoolSize = a_iIncrementalPoolSize;
		m_iMaxPoolSize = a_iMaxPoolSize;
		m_objHSMConfs = a_objHSMConfs;
		m_iMaxFaultyTries = a_iMaxFaultyTries;

		// initConnection fills the free list and sets the growth cursor from these fields, so they
		// must be assigned first.
		if (!initConnection()) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_WARNING),
					"Exception is initilization connections of HSM for poolset "
							+ poolSetAlias);
			return false;
		}

		return true;
	}

	/**
	 * Method to initialize the HSM pool
	 */
	public boolean initialize(String a_strConfFilePath) {
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////Initialzing the HSMPool//////////");
		// New empty lists. Wrappers held before are dropped from the pool, and while these lists
		// are in place a wrapper that was busy before is not taken back when its caller frees it,
		// since makeConnectionFree searches only the current busy list.
		m_vFreeCon = new Vector();
		m_vBusyCon = new Vector();
		boolean b_hsmStatus = false;

		if (!loadHSMInformation(a_strConfFilePath)) {
			return false;
		}
		// Read before the checks below and never tested for null.
		poolSetAlias = getValue(FileParameters.POOL_SET_ALIAS);

		// Each value is fetched again after its null check, so getValue runs twice per key.
		if (getValue(FileParameters.NO_OF_HSM) == null)
			return false;

		int i_noHSM = Integer.parseInt(getValue(FileParameters.NO_OF_HSM));

		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("No of HSMs in the poolset ").append(
										poolSetAlias).append(" are ").append(
										i_noHSM).toString());

		// A count of 0 gives an empty array, which the checks then accept only with initial and
		// maximum sizes of 0, so getConnection never returns a connection.
		HSMConfiguration[] obj_hsmCnfgr = new HSMConfiguration[i_noHSM];

		for (int i = 0; i < i_noHSM; i++) {
			// Keys are numbered from 1, so array entry i uses the suffix i + 1.
			if (getValue(FileParameters.HSM_STATUS + (i + 1)) == null)
				return false;
			// getValue has already limited the status to "1" or "0", or supplied "1", so this is
			// healthy for 1 and faulty for 0.
			if (getValue(FileParameters.HSM_STATUS + (i + 1)).endsWith("1")) {
				b_hsmStatus = true;
			} else {
				b_hsmStatus = false;
			}
			if (getValue(FileParameters.HSM_IP + (i + 1)) == null
					|| getValue(FileParameters.HSM_PORT + (i + 1)) == null
					|| getValue(FileParameters.HSM_MAX_LIMIT + (i + 1)) == null)
				return false;
			// The port and max limit have passed getValue's digit check; a digit string beyond the
			// int range still makes parseInt throw here.
			obj_hsmCnfgr[i] = new HSMConfiguration(getValue(FileParameters.HSM_IP + (i + 1)),
					Integer.parseInt(getValue(FileParameters.HSM_PORT + (i + 1))), Integer
							.parseInt(getValue(FileParameters.HSM_MAX_LIMIT + (i + 1))),
					b_hsmStatus);
		}

		// The four sizes are checked for presence before any is parsed, so a bad value stops
		// initialization before connections are opened.
		if (getValue(FileParameters.INITIAL_POOL_SIZE) == null
				|| getValue(FileParameters.INC_POOL_SIZE) == null
				|| getValue(FileParameters.MAX_POOL_SIZE) == null
				|| getValue(FileParameters.MAX_FAULTY_TRIES) == null)
			return false;
		if (!initialize(obj_hsmCnfgr, Integer.parseInt(getValue(FileParameters.INITIAL_POOL_SIZE)),
						Integer.parseInt(getValue(FileParameters.INC_POOL_SIZE)),
						Integer.parseInt(getValue(FileParameters.MAX_POOL_SIZE)),
						Integer.parseInt(getValue(FileParameters.MAX_FAULTY_TRIES)))) {
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"\\\\\\\\\\\\\\\\\\Returning fault initialing\\\\\\");
			return false;
		}
		CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"\\\\\\\\\\\\\\\\\\Returing initialing\\\\\\");
		// Getting the reinitialization values
		if (getValue(FileParameters.IS_MNTR_ON) == null
				|| getValue(FileParameters.RE_INIT_TIME) == null)
			return false;
		// Setting the auto re-initialization flag
		if (getValue(FileParameters.IS_MNTR_ON).equals("1")) {
			isMonitor = true;
		} else {
			isMonitor = false;
		}

		// These monitor values are read only after the connections are open, so a bad value
		// returns false with the new lists already filled.
		reInitilizeMntrTime = Integer.parseInt(getValue(FileParameters.RE_INIT_TIME));

		String str_logHdr = new StringBuffer().append("\n#####################################################")
				.append("\nInitializing the HSM Poolset...\nNumber of HSMs in the poolset: ").append(
						i_noHSM).append("\n").append("Initial pool size: ").append(
						m_iInitialPoolSize).append("\n").append(
						"Incremental pool size: ").append(m_iIncrementalPoolSize).append("\n")
				.append("Maximumn pool size: ").append(m_iMaxPoolSize).append("\n")
				.append("Auto re-initializing is: ").append(isMonitor).append(
						"\n").append("Continue on re-initialization: true")
				.append("\n").append(
						"#####################################################")
				.toString();
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO), str_logHdr);
		return true;
	}

	/**
	 * Replaces the static Properties read by getValue; any error prints a stack trace, mails the
	 * admins and returns false.
	 */
	private boolean loadHSMInformation(String a_strFilePath) {
		try {
			FileInputStream fis = new FileInputStream(a_strFilePath);
			try {
				// prop is replaced before load, so a load that throws leaves getValue reading an
				// empty or partly filled set, while a file that cannot be opened fails earlier and
				// keeps the previous set.
				prop = new Properties();
				prop.load(fis);
			} finally {
				// Closed in finally, so the stream is released whether or not load succeeds.
				fis.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			String message = new StringBuffer()
					.append(
							" Exception in reading the configuratioin file on the following machine\n\t IP: ")
					.append(hostIp_).append("\n\n").append(e.getMessage())
					.toString();
			new MailService().sendAdminEmail(message);
			return false;
		}
	}

	/**
	 * Demonstration entry point: builds a pool from fixed paths and calls the verifyPIN overload
	 * whose last argument is an int key index.
	 */
	public static void main(String[] args) {
		try {
			HSMPool obj_pool = new HSMPool("c:\\mcp", "/file.ini");

			HSMResponse response = obj_pool.verifyPIN(
					"4027031000000014", "475EEA8CFF04AC14", "8001", 13, 4, 1);

			// verifyPIN returns null when no connection is available; the getResponseCode call
			// then throws and the catch prints the trace.
			System.out.println("response code: " + response.getResponseCode());
		} catch (Exception a_ex) {
			a_ex.printStackTrace();
		}
	}

	/**
	 * Used only by getConnection, which holds the pool lock and passes the last index. Appends the
	 * wrapper to the end of the busy list before removing it from the free list; returns false
	 * only when the free list is empty.
	 */
	private boolean makeConnectionBusy(int a_iFreeConIndex) {
		if (!m_vFreeCon.isEmpty()) {
			m_vBusyCon.add(m_vFreeCon.elementAt(a_iFreeConIndex));
			m_vFreeCon.remove(a_iFreeConIndex);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves a_objHSMWrapper from m_vBusyCon to m_vFreeCon under the pool lock. Does nothing and
	 * returns false when the wrapper is not busy, as after markHSMAsFaulty has removed it.
	 */
	private synchronized boolean makeConnectionFree(HSMWrapper a_objHSMWrapper) {
		// indexOf matches with equals; -1 means the wrapper is not busy, as after markHSMAsFaulty
		// or after initialize has replaced the lists.
		int i_busyConIndex = m_vBusyCon.indexOf(a_objHSMWrapper);
		if (i_busyConIndex != -1) {
			m_vFreeCon.add(m_vBusyCon.elementAt(i_busyConIndex));
			m_vBusyCon.remove(i_busyConIndex);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the HSM's configuration status to false so increasePool stops adding connections to it.
	 * Takes this one wrapper out of both lists, mails the admins and, with auto_reinit set, starts
	 * a ReInitMntrThread unless one is running.
	 * Other wrappers open to the same HSM stay in the pool. Always returns true.
	 */
	private synchronized boolean markHSMAsFaulty(HSMWrapper a_objHSMWrapper) {
		// mark the hsm as faulty
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_WARNING),
						new StringBuffer()
								.append(
										"///////Marking HSM as faulty with  IP--->")
								.append(a_objHSMWrapper.getIP()).append(
										"<-------->Port------>").append(
										a_objHSMWrapper.getPort()).append(
										"////////////").toString());
		// Every configuration with the wrapper's IP is set faulty, whatever its port.
		for (int i = 0; i < m_objHSMConfs.length; i++) {
			if (m_objHSMConfs[i].getIP().equals(a_objHSMWrapper.getIP())) {
				m_objHSMConfs[i].setHSMStatus(false);
			}
		}

		// remove it from the busy connection vector

		makeConnectionFree(a_objHSMWrapper);

		// makeConnectionFree above has moved the wrapper to the free list; this loop removes every
		// occurrence there, so it ends in neither list and no longer counts toward the pool size,
		// which leaves room for getConnection to grow the pool.
		while (m_vFreeCon.removeElement(a_objHSMWrapper)) {

		}

		String message = new StringBuffer()
				.append(
						"\n HSM with following IP and Port is not responding and has been marked as faulty,")
				.append(" on the following machine\n\t IP: ").append(hostIp_)
				.append(
						",\n\t Unable to process the request on the following IP and Port \n\n")
				.append(" IP: ").append(a_objHSMWrapper.getIP()).append("\n")
				.append(" Port: ").append(a_objHSMWrapper.getPort()).append(
						"\n\n").append(
						" Please check the IP, Port or HSM is runing Properly")
				.toString();

		// Sent on every call, including one for a further wrapper of an HSM already marked faulty.
		new MailService().sendAdminEmail(message);

		// With auto_reinit set, a monitor thread is started unless one is already running.
		if (isMonitor && (m_objReInitMntrThread == null || !m_objReInitMntrThread.isAlive())) {
			// The thread gets this pool and the re-initialize time read from the file.
			m_objReInitMntrThread = new ReInitMntrThread(this,
					reInitilizeMntrTime);
			m_objReInitMntrThread.start();
		}

		return true;
	}

	public synchronized boolean reInitialize(String a_strCnfgFile, boolean saveSettings) {

		// The whole reload holds the pool lock, so getConnection, makeConnectionFree and
		// markHSMAsFaulty wait until it ends.
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				"ReInitializing the Connection pool--->");

		// Kept so that a failed reload can put the old lists back.
		Vector tmpFreeCon = m_vFreeCon;
		Vector tmpBusyCon = m_vBusyCon;

		m_vFreeCon = null;
		m_vBusyCon = null;

		// initialize creates new lists at its start, so on success the old lists, and the wrappers
		// in them, leave the pool.
		if (initialize(a_strCnfgFile)) {
			cnfFile_ = a_strCnfgFile;

			String message = new StringBuffer().append(
					"\nHSM connection pool has been reinitialized").append(
					" and running fine with new Configurations provided").append(
					" on the following machine\n\t IP: ").append(hostIp_)
					.append("").toString();

			new MailService().sendReInitializeSuccessMail(message);
		} else {
			// Only the two lists are put back; sizes, configurations, growth cursor and counter
			// lists keep whatever the failed initialize had already written.
			if (saveSettings) { // Restore the previous settings
				m_vFreeCon = tmpFreeCon;
				m_vBusyCon = tmpBusyCon;

				String message = new StringBuffer().append(
						"\nFail to initilize the HSM connection").append(
						" pool with new configuration provided").append(
						" on the following machine\n\t IP: ").append(hostIp_)
						.append("\n HSM Connection pool is now")
						.append(" runing with previous settings").toString();
				new MailService().sendAdminEmail(message);

			} else {
				// The pool is left without lists until a later initialize succeeds.
				cnfFile_ = "";
				m_vFreeCon = null;
				m_vBusyCon = null;

				String message = new StringBuffer().append(
						"\nFail to initilize the HSM connection pool").append(
						" with new configuration provided").append(
						" on the following machine\n\t IP: ").append(hostIp_)
						.append("\n Check the configuration file setting.")
						.toString();
				new MailService().sendAdminEmail(message);

				return false;

			}
		}
		// Also true when a failed reload was rolled back to the previous lists.
		return true;
	}

	public boolean reInitialize(String a_strCnfgFile) {
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				"ReInitializing the Connection pool--->");
		// Always asks for a rollback, so this form returns true even when the reload fails.
		return reInitialize(a_strCnfgFile, true);
	}

	/**
	 * 
	 * This method will set the last hsm index which is used to increment pool
	 */

	private void setLastHSMUsedIndex(int m_iLastHSMUsedIndex) {
		this.m_iLastHSMUsedIndex = m_iLastHSMUsedIndex;
	}

	private void setLastMaxConUsed(int m_iLastMaxConUsed) {
		this.m_iLastMaxConUsed = m_iLastMaxConUsed;
	}

	/**
	 * 
	 * This method will verify the card against the passed parameters
	 * 
	 * @param a_strCardNo
	 *            Card number
	 * @param a_strExpiryDate
	 *            Card Expiry date
	 * @param a_strServiceCode
	 *            Card Service code
	 * @param a_strCVV
	 *            Card CVV value
	 * 
	 * @return HSM response, null if no connection is available
	 * 
	 */
	public HSMResponse verifyCVC(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode, String a_strCVV) {
		// Same flow as generateCVC, passing the CVV value to validateCardVerficationCode; a
		// response with any code resets the counter, whatever verification result that code
		// reports.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in verifyCVC method//////////");

		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("in the method Verify CVC against card# ")
								.append(maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());

		HSMResponse obj_hsmResponse = null;
		try {
			obj_hsmResponse = obj_hsmWrapper.validateCardVerficationCode(
					a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode,
					a_strCVV);
		}

		catch (Exception ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Verify CVC method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Verify CVC method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}

		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());

			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());
				markHSMAsFaulty(obj_hsmWrapper);
			}

			makeConnectionFree(obj_hsmWrapper);
			// Retries through verifyCVC with the same card data and value.
			return verifyCVC(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode, a_strCVV);
		}
	}

	/**
     * 
     * This method will verify the CVC2 against the passed
     * parameters
     * 
     * @param  a_strCardNo      Card number
     * @param  a_strExpiryDate  Card Expiry date
     * @param  a_strServiceCode Card Service code
     * @param  a_strCVV         Card CVV value
     * 
     * @return HSM response, null if no connection is available
     * 
     */
	public HSMResponse verifyCVC2(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode, String a_strCVV) {
		// Same flow as verifyCVC, calling validateCardVerficationCode2 on the wrapper.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in verifyCVC2 method//////////");

		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append("in the method Verify CVC2 against card# ")
								.append(maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO), "Got Connection");

		HSMResponse obj_hsmResponse = null;

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}
		
		try {
			obj_hsmResponse = obj_hsmWrapper.validateCardVerficationCode2(a_iCVKIndex,
							a_strCardNo, a_strExpiryDate, a_strServiceCode,
							a_strCVV);
		} catch (Exception ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Verify CVC2 method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		// The counter reset and return follow the same rule as verifyCVC.
		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Verify CVC2 method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		} else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());
				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries through verifyCVC2 itself.
			return verifyCVC2(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode, a_strCVV);
		}
	}

	/**
     * 
     * This method will verify the CVV against the passed
     * parameters
     * 
     * @param  a_strCardNo      Card number
     * @param  a_strExpiryDate  Card Expiry date
     * @param  a_strServiceCode Card Service code
     * @param  a_strCVV         Card CVV value
     * 
     * @return HSM response, null if no connection is available
     * 
     */
	public HSMResponse verifyCVV(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode, String a_strCVV) {
		// Same flow as verifyCVC, calling validateCardVerficationValue on the wrapper.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in verifyCVV method//////////");

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append(
						"in the method Verify CVV against card# ").append(
						maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());
		
		HSMResponse obj_hsmResponse = null;

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}
		
		try {
			obj_hsmResponse = obj_hsmWrapper.validateCardVerficationValue(a_iCVKIndex,
							a_strCardNo, a_strExpiryDate, a_strServiceCode,
							a_strCVV);
		} catch (Exception ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Verify CVV method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Verify CVV method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		} else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());

			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());
				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries through verifyCVV with unchanged arguments.
			return verifyCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode, a_strCVV);
		}
	}

	/**
     * 
     * This method will verify the CVV2 against the passed
     * parameters
     * 
     * @param  a_strCardNo      Card number
     * @param  a_strExpiryDate  Card Expiry date
     * @param  a_strServiceCode Card Service code
     * @param  a_strCVV         Card CVV value
     * 
     * @return HSM response, null if no connection is available
     * 
     */
	public HSMResponse verifyCVV2(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode, String a_strCVV) {
		// Same flow as verifyCVC, calling validateCardVerficationValue2 on the wrapper.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in verifyCVV2 method//////////");

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append(
						"in the method Verify CVV2 against card# ").append(
						maskForLog(a_strCardNo)).toString());

		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO), "Got Connection");
		HSMResponse obj_hsmResponse = null;
		
		try {
			obj_hsmResponse = obj_hsmWrapper.validateCardVerficationValue2(a_iCVKIndex,
							a_strCardNo, a_strExpiryDate, a_strServiceCode,
							a_strCVV);
		} catch (Exception ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Verify CVV2 method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Verify CVV2 method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		} else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());

			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {

				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());
				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries through verifyCVV2.
			return verifyCVV2(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode, a_strCVV);
		}
	}

	/**
     * 
     * This method will verify the PIN against the passed
     * parameters
     * 
     * @param  a_strCardNo  Card number
     * @param  a_strPIN     PIN
     * @param  a_strOffset  PIN offset
     * 
     * @return HSM response, null if no connection is available
     * 
     */
	public HSMResponse verifyPIN(String a_strCardNo, String a_strPIN,
			String a_strOffset, int a_iPVKIndex, int a_iPINLength, String iwk) throws IOException {
		// Same flow as the card operations, passing the iwk string on to validatePin. Only
		// IOException is caught, so only that exception becomes a failure and a retry; any
		// unchecked exception from the wrapper leaves the method.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in verifyPIN method//////////");

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append(
						"in the method Verify PIN against card# ").append(
						maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());
		HSMResponse obj_hsmResponse = null;
		
		try {
			obj_hsmResponse = obj_hsmWrapper.validatePin(a_strCardNo, a_strPIN,
					a_strOffset, a_iPVKIndex, a_iPINLength, iwk);
		} catch (IOException ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Verify PIN method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		// Any response with a code counts as an answer and resets the counter, whatever that code
		// says about the PIN.
		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Verify PIN method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}

		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());
				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries with the same overload, so the iwk string is passed on each attempt.
			return verifyPIN(a_strCardNo, a_strPIN, a_strOffset, a_iPVKIndex,
					a_iPINLength, iwk);
		}
	}

	/**
     * 
     * This method will verify the PIN against the passed
     * parameters
     * 
     * @param  a_strCardNo  Card number
     * @param  a_strPIN     PIN
     * @param  a_strOffset  PIN offset
     * 
     * @return HSM response, null if no connection is available
     * 
     */
	public HSMResponse verifyPIN(String a_strCardNo, String a_strPIN,
			String a_strOffset, int a_iPVKIndex, int a_iPINLength, int ppkIndex) throws IOException {
		// Same as the overload above, but hands validatePin an int ppkIndex instead of a string.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in verifyPIN method//////////");

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append(
						"in the method Verify PIN against card# ").append(
						maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());
		HSMResponse obj_hsmResponse = null;
		
		try {
			obj_hsmResponse = obj_hsmWrapper.validatePin(a_strCardNo, a_strPIN,
					a_strOffset, a_iPVKIndex, a_iPINLength, ppkIndex);
		} catch (IOException ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Verify PIN method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Verify PIN method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}

		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());
				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries through this int-index overload.
			return verifyPIN(a_strCardNo, a_strPIN, a_strOffset, a_iPVKIndex,
					a_iPINLength, ppkIndex);
		}
	}

	/**
     * 
     * This method will verify the PIN against the passed
     * parameters
     * 
     * @param  a_strCardNo  Card number
     * @param  a_strPIN     PIN
     * @param  a_strOffset  PIN offset
     * 
     * @return HSM response, null if no connection is available
     * 
     */
	public HSMResponse verifyPIN(String a_strCardNo, String a_strPIN,
			String a_strOffset, int a_iPVKIndex, int a_iPINLength) throws IOException {
		// Same flow as the other verifyPIN overloads, calling validatePin without a sixth
		// argument.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in verifyPIN method//////////");

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append(
						"in the method Verify PIN against card# ").append(
						maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());
		HSMResponse obj_hsmResponse = null;
		
		try {
			obj_hsmResponse = obj_hsmWrapper.validatePin(a_strCardNo, a_strPIN,
					a_strOffset, a_iPVKIndex, a_iPINLength);
		} catch (IOException ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Verify PIN method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Verify PIN method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}

		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());
				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries through the five-argument verifyPIN.
			return verifyPIN(a_strCardNo, a_strPIN, a_strOffset, a_iPVKIndex,
					a_iPINLength);
		}
	}

	/**
     * 
     * This method will verify the PIN block against the passed
     * parameters
     * 
     * @param  a_strCardNo  Card number
     * @param  a_strPIN     PIN block
     * @param  a_strOffset  PIN offset
     * 
     * @return HSM response, null if no connection is available
     * 
     */
	public HSMResponse verifyPINBlock(String a_strCardNo, String a_strPIN,
			String a_strOffset, int a_iPVKIndex, int a_iPINLength) throws IOException {
		// Same flow as verifyPIN, calling the wrapper's validatePinBlock; again only IOException
		// is turned into a failure.
		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"///////////////////////in verifyPINBlock(Encrypted) method//////////");

		CommonUtilities
				.getLogger()
				.log(
						LogLevel.getLevel(Constants.LOG_INFO),
						new StringBuffer()
								.append(
										"in the method Verify PIN Block against card# ")
								.append(maskForLog(a_strCardNo)).toString());
		HSMWrapper obj_hsmWrapper = getConnection();

		if (obj_hsmWrapper == null) {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"No available Connection");

			return null;
		}
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("Card# ").append(maskForLog(a_strCardNo)).append(
						" has assigned the HSM with IP:").append(
						obj_hsmWrapper.getIP()).append(" , Port: ").append(
						obj_hsmWrapper.getPort()).toString());
		HSMResponse obj_hsmResponse = null;
		
		try {
			obj_hsmResponse = obj_hsmWrapper.validatePinBlock(a_strCardNo,
					a_strPIN, a_strOffset, a_iPVKIndex, a_iPINLength);
		} catch (IOException ex) {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"HSM response is null in Verify PIN Block method against card# ")
									.append(maskForLog(a_strCardNo)).toString());

		}

		// An answer frees the wrapper and zeroes the counter for its IP before the response is
		// returned.
		if (obj_hsmResponse != null && obj_hsmResponse.getResponseCode() != null) {
			makeConnectionFree(obj_hsmWrapper);
			m_vFaultIncrement.setElementAt("0", m_vIP.indexOf(obj_hsmWrapper.getIP()));
			
			CommonUtilities
			.getLogger()
			.log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer()
							.append(
									"returning from Verify PIN Block method against card# ")
							.append(maskForLog(a_strCardNo)).toString());
			
			return obj_hsmResponse;
		}

		else {
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_INFO),
							new StringBuffer()
									.append(
											"Checking fault condition against request of card# ")
									.append(maskForLog(a_strCardNo)).toString());
			int i_hsmIndex = m_vIP.indexOf(obj_hsmWrapper.getIP());

			int i_faultyNo = Integer
					.parseInt((String) m_vFaultIncrement.elementAt(i_hsmIndex)) + 1;

			m_vFaultIncrement.setElementAt(Integer.toString(i_faultyNo),
					i_hsmIndex);

			// Uses the count just stored, including this failure.
			if (checkFaultyCondition(i_hsmIndex)) {
				// mark the faulty HSM as false

				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"calling method to mark HSM as faulty against card# ")
										.append(maskForLog(a_strCardNo)).toString());
				markHSMAsFaulty(obj_hsmWrapper);
			}
			
			makeConnectionFree(obj_hsmWrapper);
			
			// Retries through verifyPINBlock until an answer or a null connection.
			return verifyPINBlock(a_strCardNo, a_strPIN, a_strOffset, a_iPVKIndex,
					a_iPINLength);
		}
	}
}
