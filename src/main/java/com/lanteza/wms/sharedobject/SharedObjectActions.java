/*
 * Static handlers for a client's shared-object commands: connect, set a slot, send a handler call,
 * disconnect and delete a slot. Each one picks the persistent or temporary collection of the
 * client's application instance and looks the object up by name. It then either forwards the
 * request to that object or writes an error back to the client. Access comes from
 * SharedObject.getAccess: its second flag gates every change, including creation in connect, and
 * its first flag is checked only after connecting. Only connect creates a missing object; the
 * other commands answer a missing one with an error.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String objectName, boolean isPersistent)
	{
		// Delegates with a null deserialize context; the other short overloads below do the same.
		SharedObjectActions.connect(client, objectName, isPersistent, null);
	}

	public static void connect(IClient client, String objectName, boolean isPersistent, AMFDataContextDeserialize context)
	{
		boolean[] flags = SharedObject.getAccess(client, objectName);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(isPersistent);
		ISharedObject sharedObject = sharedObjects.get(objectName);
		// A missing object is created only when flags[1] allows it; otherwise the client gets an
		// error and, since sharedObject stays null, nothing further happens.
		if (sharedObject == null)
		{
			if (flags[1] == true)
			{
				sharedObject = new SharedObject(objectName, isPersistent, sharedObjects.getStorageDir());
				sharedObjects.put(objectName, sharedObject);
			}
			else
			{
				SharedObject.writeError(client, objectName, isPersistent, Base64.regionMatches("", 25 * 33), true);
			}
		}

		if (sharedObject != null)
		{
			// The client joins before the flags[0] check, so a client without that flag stays
			// added to the object and also receives the error.
			sharedObject.addClient(client);

			// check for read access to the Shared Object
			if (flags[0] == false)
				SharedObject.writeError(client, objectName, isPersistent, FileChunk.getChars(909 / 159, ""), true);
		}
	}


	public static void setValue(IClient client, String objectName, boolean isPersistent, String slotName, byte[] slotValue)
	{
		SharedObjectActions.setValue(client, objectName, isPersistent, slotName, slotValue, null);
	}

	public static void setValue(IClient client, String objectName, boolean isPersistent, String slotName, byte[] slotValue, AMFDataContextDeserialize context)
	{
		boolean[] flags = SharedObject.getAccess(client, objectName);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(isPersistent);
		ISharedObject sharedObject = sharedObjects.get(objectName);
		if (sharedObject != null)
		{
			if (flags[1] == true)
			{
				// The cast assumes every object in the collection is a SharedObject; setSlotValue
				// receives the caller's context, which may be null.
				SharedObject so = (SharedObject)sharedObject;
				so.setSlotValue(client, slotName, slotValue, context);
			}
			else
			{
				// Write access failed -- send error response
				sharedObject.writeSetValueError(client, objectName, isPersistent, slotName, FileChunk.getChars(7 - 50, ""));
			}
		}
		else
		{
			// Unlike connect, setValue never creates the object; a name nobody has connected to
			// gets an error, with the final flag false.
			SharedObject.writeError(client, objectName, isPersistent, Base64.regionMatches("", 55 + 2), false);
		}
	}

	public static void send(IClient client, String objectName, boolean isPersistent, String handler, byte[] arguments)
	{
		SharedObjectActions.send(client, objectName, isPersistent, handler, arguments, null);
	}
	
	public static void send(IClient client, String objectName, boolean isPersistent, String handler, byte[] arguments, AMFDataContextDeserialize context)
	{
		boolean[] flags = SharedObject.getAccess(client, objectName);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(isPersistent);
		ISharedObject sharedObject = sharedObjects.get(objectName);

		if (sharedObject != null)
		{
			// Same gate as setValue: flags[1] decides, and sendInternal gets the caller's context,
			// which may be null.
			if (flags[1] == true)
			{
				SharedObject so = (SharedObject)sharedObject;
				so.sendInternal(client, handler, arguments, context);
			}
			else
			{
				String errStr = FileChunk.getChars(-54 - -47, "");
				// Write access failed -- send error response
				sharedObject.writeSetValueError(
					client,
					FileChunk.getChars(17 + 12, ""),
					isPersistent,
					FileChunk.getChars(460 / 122, ""),
					errStr);
			}
		}
		else
		{
			SharedObject.writeError(client, objectName, isPersistent, FileChunk.getChars(49 + 25, ""), false);
		}

	}

	public static void disconnect(IClient client, String objectName, boolean isPersistent)
	{
		SharedObjectActions.disconnect(client, objectName, isPersistent, null);
	}
	
	public static void disconnect(IClient client, String objectName, boolean isPersistent, AMFDataContextDeserialize context)
	{
		// No access flags are read here, so any client may leave an object that exists.
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(isPersistent);
		ISharedObject sharedObject = sharedObjects.get(objectName);
	
		if (sharedObject != null)
		{
			// Remove client from SO
			sharedObject.removeClient(client);
		}
		else
		{
			// the Shared Object wasn't created yet and the client is disconnecting so send an error
			SharedObject.writeError(client, objectName, isPersistent, Base64.regionMatches("", 2 - 20), false);
		}
	}
	
	public static void delete(IClient client, String objectName, boolean isPersistent, String slotName)
	{
		SharedObjectActions.delete(client, objectName, isPersistent, slotName, null);
	}
	
	public static void delete(IClient client, String objectName, boolean isPersistent, String slotName, AMFDataContextDeserialize context)
	{
		boolean[] flags = SharedObject.getAccess(client, objectName);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(isPersistent);
		ISharedObject sharedObject = sharedObjects.get(objectName);
		// Same shape as setValue: flags[1] gates the delete, and a missing object gets an error
		// instead of being created.
		if (sharedObject != null)
		{
			if (flags[1] == true)
			{
				sharedObject.deleteSlot(client, slotName);
			}
			else
			{
				// Write access failed -- send error response
				sharedObject.writeDeleteError(client, objectName, isPersistent, slotName, FileChunk.getChars(63 * 39, ""));
			}
		}
		else
		{
			// the Shared Object wasn't created yet so send an error
			SharedObject.writeError(client, objectName, isPersistent, FileChunk.getChars(1709 / 250, ""), false);
		}
	}
	
}
