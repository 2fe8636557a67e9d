namespace Demo
{
    class Greeter
    {
        void Hello() { }
    }
}
