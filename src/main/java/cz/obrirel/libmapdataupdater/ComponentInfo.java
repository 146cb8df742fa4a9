package cz.obrirel.libmapdataupdater;

import android.os.Parcel;
import android.os.Parcelable;

import cz.telsavan.storage.ApplicationStorage;

/**
 * Data class with extended component info: - Current version, update version -
 * Update size - ...
 */
public class ComponentInfo extends Component implements Parcelable {

	/**
	 * Null means the component is not installed yet.
	 */
	private ComponentVersion mCurrentUpdateVersion;
	private ComponentVersion mNewUpdateVersion;
	private long mSize;

	/**
	 * @param component	Initiation component.
	 * @param version Current version of component.
	 *            null if this class represent update for component which currently not installed.
	 */
	public ComponentInfo(Component component, ComponentVersion version) {
		super(component.type, component.name, component.directory, component.group, component.internal);
		mCurrentUpdateVersion = version;
		mNewUpdateVersion = null;
		mSize = 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either method means
	 * changing both.
	 */
	public ComponentInfo(Parcel parcel) {
		// Java evaluates arguments left to right, so the reads happen in the order type, name,
		// directory, group, internal.
		super(ComponentType.valueOf(parcel.readString()), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() == 1);
		// A null version was written as 0;0, so after a round trip through a Parcel it becomes
		// ComponentVersion(0, 0), indistinguishable from a real 0;0.
		mCurrentUpdateVersion = new ComponentVersion(parcel.readInt(), parcel.readInt());
		mNewUpdateVersion = new ComponentVersion(parcel.readInt(), parcel.readInt());
		mSize = parcel.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.name());
		dest.writeString(name);
		dest.writeString(directory);
		dest.writeString(group);
		dest.writeInt(internal ? 1 : 0);
		// Null versions are written as two zeros to keep the fixed field layout.
		if (mCurrentUpdateVersion != null) {
			dest.writeInt(mCurrentUpdateVersion.major);
			dest.writeInt(mCurrentUpdateVersion.minor);
		} else {
			dest.writeInt(0);
			dest.writeInt(0);
		}
		if (mNewUpdateVersion != null) {
			dest.writeInt(mNewUpdateVersion.major);
			dest.writeInt(mNewUpdateVersion.minor);
		} else {
			dest.writeInt(0);
			dest.writeInt(0);
		}
		dest.writeLong(mSize);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Get current version number.
	 * 
	 * @return Current version or null if this class represent update for
	 *         component which currently not installed.
	 */
	public ComponentVersion getCurrentVersion() {
		return mCurrentUpdateVersion;
	}

	/**
	 * Get version of update. This means the update is for this version of
	 * component.
	 * 
	 * @return Version of update.
	 */
	public ComponentVersion getNewVersion() {
		return mNewUpdateVersion;
	}

	/**
	 * Set version to which this component should be updated.
	 * 
	 * @param version
	 *            New version.
	 */
	public void setNewUpdateVersion(ComponentVersion version) {
		mNewUpdateVersion = version;
	}

	/**
	 * Get size of update.
	 * 
	 * @return Size of update in bytes.
	 */
	public long getUpdateSize() {
		return mSize;
	}

	/**
	 * Set size of this update.
	 * 
	 * @param updateSize
	 */
	public void setUpdateSize(long updateSize) {
		mSize = updateSize;
	}

	/**
	 * Return true is the component update demand new version of application
	 * that is not backward compatible. (new major version of application)
	 * 
	 * @return
	 */
	public boolean isMajor() {
		// Both versions must be non-null. For example, 1;9 to 2;0 is major, while 1;9 to 1;10 is
		// not.
		return mNewUpdateVersion.major > mCurrentUpdateVersion.major;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\nUpdateInfo { componentName=").append(name);
		builder.append(";\n currentVersion=").append(mCurrentUpdateVersion);
		// A null new version prints as "null" here.
		builder.append(";\n newVersion=").append(mNewUpdateVersion);
		builder.append(";\n size=").append(ApplicationStorage.sizeToString(mSize));
		builder.append(";\n}\n");
		return builder.toString();
	}

	/**
	 * Required so lists of ComponentInfo can travel in a Bundle, as CheckAvailableUpdatesTask does
	 * with putParcelableArrayList.
	 */
	public static final Parcelable.Creator<ComponentInfo> CREATOR = new Parcelable.Creator<ComponentInfo>() {
		@Override
		public ComponentInfo createFromParcel(Parcel in) {
			return new ComponentInfo(in);
		}

		@Override
		public ComponentInfo[] newArray(int size) {
			return new ComponentInfo[size];
		}
	};
}
