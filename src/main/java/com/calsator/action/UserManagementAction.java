package com.calsator.action;

import com.calsator.handler.UserManagementHandler;
import com.calsator.util.Messages;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Action class for the User Management Page
 * </p>
 */
public class UserManagementAction extends ActionSupport implements Preparable {

	@Override
	public void prepare() throws Exception {
	}

	static final Logger LOGGER = LogManager.getLogger(UserManagementAction.class);
	
	private static final long serialVersionUID = 1L;

	private ByteArrayInputStream decodedInputCsv;
	
	private UserManagementHandler userManagementHandler;

	private String fromDate;
	
	private String toDate;

	
	/**
	 * Show the export users page
	 */

	public String showExportUsers() {
		return "SUCCESS";
	}

	//Export users
	public String exportUsers() {
		LOGGER.debug("Exporting Users");
		try {
			System.out.println("FromData: " + fromDate);
			System.out.println("ToDate: " + toDate);
			
			//Check if fromDate is after toDate
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// The pattern is "yyyy-MM-dd" and parsing is strict, so a month of 13 fails. A null or
			// unparseable date throws into the catch below, which reports the export error rather
			// than the date error.
			format.setLenient(false);
			Date fromDateObj = format.parse(fromDate);
			Date toDateObj = format.parse(toDate);
			// Equal dates pass. Only a start date strictly after the end date is rejected.
			if(fromDateObj.after(toDateObj)) {
				this.addActionError(Messages.getMessage("export.date.error"));
				return "INPUT";
			}
			
			// The handler receives the original strings, not the parsed dates.
			decodedInputCsv = userManagementHandler.getUsersInByteArray(fromDate, toDate);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			this.addActionError(Messages.getMessage("gateway.csv.export.error"));
			return "INPUT";
		}
		return "SUCCESS";
	}

	public ByteArrayInputStream getDecodedInputCsv() {
		return decodedInputCsv;
	}

	public void setDecodedInputCsv(ByteArrayInputStream decodedInputCsv) {
		this.decodedInputCsv = decodedInputCsv;
	}
	
	public void setUserManagementHandler(UserManagementHandler userManagementHandler) {
		this.userManagementHandler = userManagementHandler;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}
}
