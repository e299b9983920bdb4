// Stand-in for the Bukkit/Paper server API, not the real one.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
}
