package cz.obrirel.anuc;

public final class R {
	public static final class string {
		public static final int app_name=0x7f0e0015;
		public static final int hello=0x7f0e0043;
	};
	public static final class layout {
		public static final int main=0x7f030054;
	};
	public static final class drawable {
		public static final int icon=0x7f02016b;
	};
};
