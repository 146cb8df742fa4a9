package cz.obrirel.anuc;

/**
 * Vyjimky pri cteni hodnot z AnucStruct a AnucArray.
 */
public class AnucExceptions {

	/**
	 * Prvek s danym jmenem neexistuje.
	 */
	public static class NoElementWithName extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public NoElementWithName(String name) {
			super("No element with name: " + name);
		}

	}

	/**
	 * Prvek existuje, ale ma jiny typ.
	 */
	public static class NoElementOfTypeWithName extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public NoElementOfTypeWithName(String name, String type) {
			super("No element of type " + type + " with name: " + name);
		}

	}

}
