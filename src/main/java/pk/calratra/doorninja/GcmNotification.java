/*
 * Push notification record that Gson fills from the server's JSON and Room stores in the
 * GcmNotification table. Only the id is persisted and, where Gson honours @Expose, serialized.
 * Every other field is @Ignore for Room and read-only for Gson, so rows loaded from the table
 * carry just the id.
 */
package pk.calratra.doorninja;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Entity(tableName = "GcmNotification")
public class GcmNotification {

	/**
	 * Read from the "notificationId" JSON key but stored in the id column.
	 */
	@SerializedName("notificationId")
	@Expose
	@PrimaryKey
	@NonNull
	public String id;

	@SerializedName("itemId")
	@Expose(serialize = false)
	@Ignore
	public String itemId;

	@SerializedName("title")
	@Expose(serialize = false)
	@Ignore
	public String title;

	@SerializedName("mandatory")
	@Expose(serialize = false)
	@Ignore
	public String mandatory;

	@SerializedName("message")
	@Expose(serialize = false)
	@Ignore
	public String message;

	@SerializedName("type")
	@Expose(serialize = false)
	@Ignore
	public String type;

	@SerializedName("notificationTitle")
	@Expose(serialize = false)
	@Ignore
	public String notificationTitle;

	@SerializedName("notificationMessage")
	@Expose(serialize = false)
	@Ignore
	public String notificationMessage;

	@SerializedName("notificationIsLocal")
	@Expose(serialize = false)
	@Ignore
	public String notificationIsLocal;

	@SerializedName("sessionId")
	@Expose(serialize = false)
	@Ignore
	public String sessionId;
}
