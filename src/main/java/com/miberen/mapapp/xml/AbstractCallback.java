package com.miberen.mapapp.xml;

import com.miberen.mapapp.FileCreator;

/**
 * Declares no members; subclasses implement FileCreator for T themselves.
 */
public abstract class AbstractCallback<T> implements FileCreator<T> {

}
