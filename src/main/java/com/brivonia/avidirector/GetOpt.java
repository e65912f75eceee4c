package com.brivonia.avidirector;

/**
 * GetOpt Class
 *
 * This is a simple getopt routine.
 * <p>
 * call: optionString will consist of a set of single character options,
 * each optionally followed by a colon to signify the option takes an argument.
 *
 *
 */
public final class GetOpt
{
  // =============================================================
  // Static Variables
  // =============================================================
  public static final String REVISION = "$Revision: 1 $";

  // Passed Variables
  private String[]    args            = null;
  /**
   * index is the args entry being read. internal_index is the position of the last option returned
   * inside a grouped entry such as "-abc", and 0 when not inside a group.
   */
  private int         index           = 0;
  private int         internal_index  = 0;

  private char[]      optionArray     = null;

  private boolean     hasExtra        = false;
  private boolean     quickFail       = false;


  // Constants
  public static final int optEOF      = -1;
  public static final int optERR      = -2;

  // =============================================================
  // Constructors
  // =============================================================
  /**
   * GetOpt with just options.
   *
   * @param args        The java string array passed on to main()
   * @param theOptions  The list of valid options,
   *      reserved flag is: '!'
   *
   */
  public GetOpt(String args[], String theOptions)
  {
    this.args = args;
    // theOptions must not be empty, because its first character is read unconditionally.
    optionArray = theOptions.toCharArray();

    // If first character of theOptionString is '!'
    // then parsing stops at the first parameter that
    // does not start with "-" or "/"
    if ( optionArray[0]=='!')
        quickFail = true;
  } //Constructor

  //=============================================================
  // getopt - method to process and return options
  //=============================================================
  /**
   * getopt
   * <p>
   * method to parse and return option
   * <p>
   *
   * @return value of the matched option in the options_list, or an error code
   *
   *                -1:   No more matches
   *                -3:   Grouped option index out of bounds
   *                -4:   Non-option parameter found in quick fail mode
   *                0x80 | option:   Unknown option
   *                0x100 | option:  Option missing param
   *
   */
  public synchronized int getopt()
  {
    char[] args_array;

    int return_value = optEOF;

    // This is cleared on every call, so optArgGet() only answers for the option just returned.
    hasExtra = false;

    if (index <  args.length)
    {
      args_array =  args[index].toCharArray();

      int whichone;

      // Process internal_index (if different from zero)
      if (internal_index != 0)
      {
        if (internal_index + 1 >= args_array.length)
        {
          // The previous internal_index is out of bounds.
          return -3;
        }

        // This walks a grouped entry. For "-abc" the calls return 'a' (internal_index becomes 1),
        // then 'b' (2), then 'c', after which internal_index is 0 and index moves on.
        char nextval = args_array[internal_index+1];

        // Update the internal array index.
        // Start looking for new command in args array
        if (internal_index == args_array.length - 2)
        {
          internal_index = 0;
          index++;
        }
        else
        {
          internal_index++;
        }

        return_value = nextval;
      }
      else
      {
        // In this case internal_index == 0,
        // Find next '-' character
        while ( index < args.length  &&
		(args_array.length <= 1 ||
		 (args_array[0] != '-' && args_array[0] != '/')) )
        {
          // Entries not starting with '-' or '/', and one-character entries such as "-", are
          // skipped. With quickFail the first such entry is consumed and -4 is returned.
          index++;
          if (quickFail)
          {
            // No processing past a non-option parameter
            return -4;
          }
          else if (index ==  args.length)
          {
            // We're done
            return optEOF;
          }

          args_array =  args[index].toCharArray();
        }
        if (index ==  args.length)
        {
          //We're done
          return optEOF;
        }

        // Get the option character following the '-' or '/'
        return_value = args_array[1];

        if (args_array.length > 2)
        {
          // This is not the final element in the entry (i.e. not '-a bert')
          internal_index = 1;
        }
        else
        {
          // this is the last element in the entry (i.e. '-a')
          index++;
        }
      } //endif if next_ind!=0

      whichone = -1;

      // Locate option return_value in options list
      // Cycle through our list of Options until we find a match
      if (return_value != ':')
      {
        for (int i=0; i< optionArray.length; i++)
        {
          if (optionArray[i] == return_value)
          {
            // Record the match
            if (i+1 < optionArray.length &&
                optionArray[i+1] == ':')
            {
              // This is a parameter match
              whichone = 1;
            }
            else
            {
              whichone = 0;
            }

            i = optionArray.length;
          }
        }
      }

      // No match has been found, bad option string
      if (whichone == -1)
      {
        // Unknown options, and ':' which is never an option, come back as 0x80 | c. For example,
        // 'z' (0x7A) gives 0xFA.
        return_value = 0x80 | return_value;
      }
      else if (whichone == 1)
      {
        // Increment the index as it's a parameterized option
        index++;
        // The next args entry is taken as the argument even if it starts with '-'. A parameterized
        // option must be last in its group: "-ab val" gives 'b' the argument "val". Otherwise, or
        // with no entry after it, 0x100 | c is returned, so 'o' (0x6F) gives 0x16F.
        hasExtra = true;
        // Flag a missing parameter when the option is grouped
        // or there are no more parameters
        if (internal_index != 0  ||  index-1 >= args.length)
        {
          return_value = 0x100 | return_value;
          // the rest of the group is dropped; parsing goes on at the next entry
          internal_index = 0;
        }
      }
    }

    return return_value;
  } //getopt

  // ////////////////////////////////////////////////////////////////////////////
  // Method - optArgGet
  // ////////////////////////////////////////////////////////////////////////////
  /**
   * Returns the value associated with the last option matched.
   * <p>
   * Not every option has a string associated with it.  If the
   * returned value is null, then this is not a parameterized option
   * (i.e., only true/false)
   *
   * @return   the string associated with the last option,
   *           or null if the last option is non-parameterized
   */
  public String optArgGet()
  {
    // This returns null when the argument position runs past args, which is the case when a
    // missing parameter was flagged.
    if (hasExtra  &&  index-1 < args.length )
    {
      return args[index-1];
    }
    return (null);
  } //optArgGet

} //End GetOpt
