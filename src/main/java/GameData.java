public interface GameData
{
    int[] opcodeTable = {};
    int[] indexTable = {};
    String[] dialogTexts = {};
}
