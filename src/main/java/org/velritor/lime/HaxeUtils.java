package org.velritor.lime;

import org.velritor.extension.Extension;

/**
 * Empty subclass that only makes an Extension type available in this package.
 */
class HaxeUtils extends Extension
{
}
