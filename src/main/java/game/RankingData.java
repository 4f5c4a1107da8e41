package game;

public class RankingData {
}
