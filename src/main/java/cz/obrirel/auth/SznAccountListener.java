package cz.obrirel.auth;

public interface SznAccountListener {
	/**
	 * Called after selected account was authorized by user.
	 * 
	 * @param account {@link SznAccount} representing logged in user
	 * 
	 * @param account Reprezentuje pihlaeho uivatele.
	 */
	public void onAccountLoggedIn(SznAccount acount);
	
	/**
	 * Called after account was created (user entered valid e-mail and password).
	 * 
	 * @param account {@link SznAccount} representing new created account.
	 * 
	 * 
	 * @param account Reprezentuje nov vytvoen ue.
	 */
	public void onAccountCreated(SznAccount account);
	
	/**
	 * Called after user selected account from account selection dialog.
	 * 
	 * @param account {@link SznAccount} representing selected account
	 * 
	 * 
	 * @param account Reprezentuje vybran ty
	 */
	public void onAccountSelected(SznAccount account);
	
	/**
	 * User canceled authorization operation (log in page has been canceled) or selection operation (select page has been closed)
	 * 
	 * Uivatel cel proces autorizace.
	 */
	public void onCancel();
}
