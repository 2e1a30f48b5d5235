/*
 * Converts GatewayLogs records to and from four-key string maps kept by PropertiesRegistry's
 * log-file helpers. It reads them back in the reverse of the stored order and clears the whole
 * store on request.
 */
package com.calsator.handler;

import com.calsator.dto.GatewayLogs;
import com.calsator.util.PropertiesRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GatewayLogsHandler {

	private final static Logger LOGGER = LogManager.getLogger(GatewayLogsHandler.class);
	
	public void addLogEntry(GatewayLogs gatewayLog) {
		
		LOGGER.debug("GatewayLogsHandler addLogEntry: " + gatewayLog);
		// The four keys written here must match the ones read in getAllEntriesFromLogFile. A null
		// field is stored as a null map value rather than being skipped.
		HashMap<String, String> log = new HashMap<String, String>();
		String ipaddress = gatewayLog.getIpAddress();
		String username = gatewayLog.getUsername();
		String timestamp = gatewayLog.getTimestamp();
		String action = gatewayLog.getAction();

		log.put("IpAddress", ipaddress);
		log.put("Username", username);
		log.put("Timestamp", timestamp);
		log.put("Action", action);

		PropertiesRegistry.addEntryToLogFile(log);
	}

	public List<GatewayLogs> getAllEntriesFromLogFile() {
		
		LOGGER.debug("GatewayLogsHandler getAllEntriesFromLogFile");
		List<GatewayLogs> arrayList =  new ArrayList<GatewayLogs>();
		ArrayList<HashMap<String, String>> logList = PropertiesRegistry.getAllEntriesFromLogFile();
		GatewayLogs log;
		
		for (HashMap<String, String> logMap : logList) {
			String ipaddress = logMap.get("IpAddress");
			String username = logMap.get("Username");
			String timestamp = logMap.get("Timestamp");
			String action = logMap.get("Action");
			
			// A key missing from a stored map gives a null field in the rebuilt record.
			log = new GatewayLogs(ipaddress, username, timestamp, action);
			arrayList.add(log);
	    }
		// Reversing puts the entry the registry returns last at the front of the result.
		Collections.reverse(arrayList); 
		return arrayList;
	}
	
	public void deleteAllEntriesFromLogFile() {
		
		LOGGER.debug("GatewayLogsHandler deleteAllEntriesFromLogFile");
		PropertiesRegistry.deleteAllEntriesFromLogFile();
	}
}
