package org.velritor.lime;

import org.velritor.extension.Extension;

/**
 * Core extension created by GameActivity and loadable by name; it has no calls of its own.
 */
public class CUrl extends Extension
{
}
