package com.obronex.cumulus.app.firstuse.setup.flow;

/**
 * The access point's address before API 21: the same DHCP gateway.
 */
public class LegacyBootstrap extends BootstrapV21 {
}
