/**
 * A minigame that GameCanvas runs: DanceScreen or RaceGame. GameCanvas reaches their members
 * through the class itself.
 */
interface GameContext {
}
