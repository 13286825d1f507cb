public class GenerateResources { public static void main(String[] a){} }
