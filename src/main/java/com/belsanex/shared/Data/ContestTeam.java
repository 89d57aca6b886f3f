package com.belsanex.shared.Data;

/**
 * A team's side of a game.
 */
public class ContestTeam
{
}
