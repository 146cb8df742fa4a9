package cz.obrirel.auth;

import android.accounts.Account;

public class SznAccount extends Account {
	
	/**
	 * ENG:
	 * Username, e.g. "some_user"
	 * 
	 * CZ:
	 * Uivatelsk jmno, nap. "nhodnij_jmeno"
	 */
	public final String username;
	
	/**
	 * ENG:
	 * Account domain, e.g. "obrirel.cz"
	 * 
	 * CZ:
	 * Domna etu, nap. "obrirel.cz"
	 */
	public final String domain;
	
	/**
	 * ENG:
	 * User ID, important for API calls.
	 * 
	 * CZ:
	 * ID uivatele, dleit v kombinaci s API voln.
	 */
	public final int userId;
	
	public SznAccount(Account account, int userId){
		super(account.name, account.type);
		String[] r = account.name.split("@");
		username = r[0];
		domain = r[1];
		this.userId = userId;
	}
	
	@Deprecated
	public SznAccount(String username, String domain, int userId){
		super(username + "@" + domain, SznAccountAuthenticator.sAccountType);
		this.username = username;
		this.domain = domain;
		this.userId = userId;
	}
	
	public SznAccount(String username, String domain, int userId, String accountType){
		super(username + "@" + domain, accountType);
		this.username = username;
		this.domain = domain;
		this.userId = userId;
	}

	public String getUsername(){
		return username;
	}
	
	public String getDomain(){
		return domain;
	}
	
	public int getUserId(){
		return userId;
	}

	@Override
	public String toString(){
		return name;
	}
	
	public Account toNativeAccount(){
		return new Account(name, type);
	}
	
}
