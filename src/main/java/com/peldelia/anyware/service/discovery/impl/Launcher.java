package com.peldelia.anyware.service.discovery.impl;

/**
 * Marks the server's package: its manifest's implementation version is the version the startup
 * line shows.
 */
public final class Launcher {

}
