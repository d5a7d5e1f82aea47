/*
 * Holds one answer to a service metadata field, keyed by the field code. The answer is either a
 * single value or, when multivalue is set, a list of selections that toggleValue switches on and
 * off. getEncodedKey and getEncodedData produce the form field names and pairs that
 * RequestTemplate joins into the request body.
 */
package com.zenvemex.iyc.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestTemplateMetadata implements Parcelable {

	private String key, value;
	private boolean multivalue;

	private List<String> values;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<String> getValues() {
		if (values == null)
			values = new ArrayList<String>();

		return values;
	}

	public boolean isMultivalue() {
		return multivalue;
	}

	public void setMultivalue(boolean multivalue) {
		this.multivalue = multivalue;
	}

	/**
	 * Adds the value if it is missing and removes one copy if it is present, so repeated taps
	 * select and deselect.
	 */
	public void toggleValue(String tmpValue) {
		if (getValues().contains(tmpValue)) {
			getValues().remove(tmpValue);
		} else {
			getValues().add(tmpValue);
		}
	}

	/**
	 * Key "color" gives "attribute[color][]" for a multi-value entry and "attribute[color]"
	 * otherwise.
	 */
	public String getEncodedKey() {
		return isMultivalue() ? "attribute[" + getKey() + "][]" : "attribute[" + getKey() + "]";
	}

	/**
	 * Returns null for an empty list. Otherwise it repeats the encoded key for each value, for
	 * example values red and blue give
	 * attribute%5Bcolor%5D%5B%5D=red&attribute%5Bcolor%5D%5B%5D=blue.
	 */
	public String getEncodedData() {
		String result = null;
		if (this.getValues().size() != 0) {
			StringBuilder data = new StringBuilder();
			String encodedKey = getEncodedKey();
			boolean firstPassed = true;
			for (String value : getValues()) {
				if (firstPassed) {
					firstPassed = false;
				} else {
					try {
						data.append("&");
					} catch (Exception e) {
						continue;
					}
				}

				try {
					data.append(URLEncoder.encode(encodedKey, "UTF-8"));
					data.append("=");
					data.append(URLEncoder.encode(value, "UTF-8"));
				} catch (Exception e) {
				}
			}
			result = data.toString();
		}
		return result;
	}

	public RequestTemplateMetadata() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(value);
		dest.writeInt(multivalue ? 1 : 0);
		dest.writeList(values);
	}

	public static final Parcelable.Creator<RequestTemplateMetadata> CREATOR = new Parcelable.Creator<RequestTemplateMetadata>() {
		public RequestTemplateMetadata createFromParcel(Parcel pc) {
			return new RequestTemplateMetadata(pc);
		}

		public RequestTemplateMetadata[] newArray(int size) {
			return new RequestTemplateMetadata[size];
		}
	};

	public RequestTemplateMetadata(Parcel pc) {
		key = pc.readString();
		value = pc.readString();
		// Any non-zero value reads as true.
		multivalue = pc.readInt() == 0 ? false : true;
		pc.readList(getValues(), String.class.getClassLoader());
	}
}
