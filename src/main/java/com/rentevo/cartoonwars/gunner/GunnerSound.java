package com.rentevo.cartoonwars.gunner;

import com.rentevo.nexus2.ui.NexusSound;

/**
 * The game's name for NexusSound.
 */
public class GunnerSound extends NexusSound {
}
