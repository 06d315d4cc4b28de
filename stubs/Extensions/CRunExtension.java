// Stand-in for the engine's runtime: the base class of every extension. Each method does nothing
// by default; the engine calls the ones that an extension overrides.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

import android.content.Intent;

public abstract class CRunExtension
{
	/** Returned by handleRunObject when the object needs no further calls. */
	public static final int REFLAG_ONESHOT = 1;

	public CExtension ho;
	public CRun rh;

	public int getNumberOfConditions() { return 0; }
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) { return false; }
	public void destroyRunObject(boolean bFast) {}
	public int handleRunObject() { return 0; }
	public void pauseRunObject() {}
	public void continueRunObject() {}
	public void onStart() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public boolean condition(int num, CCndExtension cnd) { return false; }
	public void action(int num, CActExtension act) {}
	public CValue expression(int num) { return null; }
}
