/*
 * Marks itself Pairable and carries one fixed five-flag MdgLib option set.
 */
package com.obronex.cumulus.mdg;

import com.trifork.mdglib.MdgLib;

public class PairingOptions implements Pairable {
    MdgLib.f options = new MdgLib.f(false, true, false, false, false);
}
