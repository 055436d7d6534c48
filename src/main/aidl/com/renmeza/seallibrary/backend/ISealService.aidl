package com.renmeza.seallibrary.backend;

import com.renmeza.seallibrary.backend.MutableAppData;
import com.renmeza.seallibrary.backend.MutableAppInfos;

/**
 * SealService's binder, bound by AppServiceConn: the protected applications and the situations.
 */
interface ISealService {
	void setOverallControl(boolean allowControl);
	void setMainPass(boolean lockType, boolean numeric, String passHash, String hint);
	void forceMainPass(boolean overallControl);
	boolean startControlMethod(boolean root);
	void setTutorialSuccessfullFinished();
	void initiateVersionUpdate(String newVersion, String oldVersion);
	int rescanForDangerousApps();
	long getDeadlineTime(int intentHashCode);
	List<MutableAppData> queryAllApplications();
	MutableAppInfos getApplicationDetails(int hashCode);
	String getApplicationPasswordHint(int hashCode);
	int addNewApplications(in List listIntents, boolean mainPass, boolean numeric, String applicationPass, boolean linked);
	boolean removeApplications(in List listHashCodes);
	void setApplicationsPass(in List selectedApps, boolean lockType, boolean numeric, String userPass, String hint);
	int createNewSituation(String situationName);
	boolean deleteSituations(in List listSituationIds, boolean deleteApps);
	void editSituation(String newSituationName, in List listNewIntents, in List<String> listNewIntentLabels, int situationId);
	List<String> queryAllSituations();
	List<String> querySituationIntentLabels(int situationId);
	boolean assignIntentsWithSituation(in List listIntents, in List<String> listIntentLabels, int situationId, boolean linked);
	boolean removeAllSituationAssignments(in List selectedApps);
	void unlinkApps(in List listIntentHashCodes, boolean forceIt);
	List queryAllSituationIntents(int hashCode);
	boolean setApplicationsState(boolean permanentChange, in List selectedApps, boolean active, boolean situationIsLinked, boolean deleted);
	boolean getSituationState(int entryHashCode);
	boolean setSituationState(int entryHashCode, boolean active);
}
